// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DynamicObject (an entity, an entry or a flat query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final boolean flat;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean flat) {
        this.name = name;
        this.flat = flat;
    }

    public String getName() {
        return name;
    }

    /** A flat type holds query results: its references hold ids, not objects. */
    public boolean isFlat() {
        return flat;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }
}
