// Stand-in for the Kingdee Cosmic platform (kd.bos): a data object of an entity type, read and written by property name.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityRows;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(type, dirty);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : DynamicProperty.toLong(id);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** Whether a value is held under this name (set, or loaded). */
    public boolean hasValue(String name) {
        return values.containsKey(name);
    }

    /** The value held under this name, as held (a reference may be an id). */
    public Object getValue(String name) {
        return values.get(name);
    }

    /** Puts a value as loaded, without marking it dirty. */
    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (values.containsKey(name) || property != null) {
            Object value = values.get(name);
            if (property != null && property.isEntry() && value == null) {
                value = new DynamicObjectCollection(property.getItemType());
                values.put(name, value);
            }
            if (value instanceof Long && property != null && property.getRefEntity() != null && !type.isFlat()) {
                DynamicObject ref = EntityRows.loadById(property.getRefEntity(), (Long) value);
                if (ref != null) {
                    values.put(name, ref);
                }
                return ref;
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String rest = name.substring(dot + 1);
            Object head = values.get(name.substring(0, dot));
            if ("id".equals(rest) && head instanceof Number) {
                return head;
            }
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            if (ref == null) {
                return null;
            }
            return "id".equals(rest) ? ref.getPkValue() : ref.get(rest);
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (property == null && name.indexOf('.') > 0 && type.getProperty(name.substring(0, name.indexOf('.'))) != null) {
            DynamicObject ref = getDynamicObject(name.substring(0, name.indexOf('.')));
            if (ref != null) {
                ref.set(name.substring(name.indexOf('.') + 1), value);
            }
            return;
        }
        values.put(name, property == null ? value : property.convert(value));
        dirty.add(name);
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return HRDateTimeUtils.formatDate((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty property = type.getProperty(name);
        if (value instanceof Number && property != null && property.getRefEntity() != null) {
            return EntityRows.loadById(property.getRefEntity(), ((Number) value).longValue());
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection(null);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
