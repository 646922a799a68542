// Stand-in for the Kingdee Cosmic platform (kd.bos): an entity of metadata/<app>.json, with its table, operations and required fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String table;
    private final Map<String, String> operations = new HashMap<>();
    private final List<String> mustInput = new ArrayList<>();

    public MainEntityType(String name, String table) {
        super(name);
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    public List<String> getMustInput() {
        return mustInput;
    }
}
