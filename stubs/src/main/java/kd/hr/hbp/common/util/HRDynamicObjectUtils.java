// Stand-in for the Kingdee Cosmic platform (kd.hr.hbp): DynamicObject utilities.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    /** Copies into target every property of its type that the source also has, except "id". */
    public static void copy(DynamicObject src, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && src.containsProperty(name)) {
                target.set(name, src.get(name));
            }
        }
    }
}
