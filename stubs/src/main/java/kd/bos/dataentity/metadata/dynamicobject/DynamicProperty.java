// Stand-in for the Kingdee Cosmic platform (kd.bos): a typed property; converts the values set into it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DynamicProperty implements IDataEntityProperty {

    public static final String ENTRY = "entry";

    private final String name;
    /** long, int, text, date, boolean, entry, another entity's number (a reference), or null (untyped). */
    private final String type;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String type, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isEntry() {
        return ENTRY.equals(type);
    }

    /** The referenced entity's number, or null when this is not a reference. */
    public String getRefEntity() {
        if (type == null || isEntry()) {
            return null;
        }
        switch (type) {
            case "long": case "int": case "text": case "date": case "boolean":
                return null;
            default:
                return type;
        }
    }

    public Object convert(Object value) {
        if (value == null || type == null) {
            return value;
        }
        if (getRefEntity() != null) {
            if (value instanceof DynamicObject) {
                return value;
            }
            long id = toLong(value);
            return id == 0L ? null : id;
        }
        switch (type) {
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "text":
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                if (value instanceof Date) {
                    return HRDateTimeUtils.formatDate((Date) value);
                }
                return value instanceof Map ? value : value.toString();
            case "date":
                return toDate(value);
            case "boolean":
                return toBoolean(value);
            case ENTRY:
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
                for (Object item : (Collection<?>) value) {
                    if (item instanceof DynamicObject) {
                        rows.add((DynamicObject) item);
                    } else {
                        DynamicObject row = rows.addNew();
                        ((Map<?, ?>) item).forEach((k, v) -> row.set(String.valueOf(k), v));
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
