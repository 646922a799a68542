// Stand-in for the Kingdee Cosmic platform (kd.bos): which properties of an object were set since it was made.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {

    private final DynamicObjectType type;
    private final Set<String> dirty;

    DataEntityState(DynamicObjectType type, Set<String> dirty) {
        this.type = type;
        this.dirty = dirty;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : dirty) {
            IDataEntityProperty property = type.getProperty(name);
            properties.add(property == null ? new DynamicProperty(name, null, null) : property);
        }
        return properties;
    }
}
