// Stand-in for the Kingdee Cosmic platform's ORM (kd.bos): turns store rows into DynamicObjects and back, and queries them.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class EntityRows {

    private EntityRows() {
    }

    public static DynamicObject loadById(String entity, long id) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        Map<String, Object> row = MemoryStore.table(type.getTable()).get(id);
        return row == null ? null : toObject(type, row);
    }

    /** Full objects of the entity matching every filter, in store order or by orderBy ("a desc, b"). */
    public static List<DynamicObject> query(MainEntityType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(MemoryStore.table(type.getTable()).values())) {
            DynamicObject obj = toObject(type, row);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && !filter.test(obj)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.compareValues(a.get(words[0]), b.get(words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result;
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            Object value = row.get(prop.getName());
            if (prop.isEntry()) {
                DynamicObjectCollection entries = new DynamicObjectCollection(prop.getItemType());
                if (value != null) {
                    for (Object entry : (List<?>) value) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> entryRow = (Map<String, Object>) entry;
                        entries.add(toObject(prop.getItemType(), entryRow));
                    }
                }
                value = entries;
            }
            obj.putValue(prop.getName(), value);
        }
        return obj;
    }

    /** Writes the object's held values into its row (other entities' fields of a shared row stay); gives it an id when it has none. */
    public static long write(MainEntityType type, DynamicObject obj) {
        long id = DynamicProperty.toLong(obj.getPkValue());
        if (id == 0L) {
            id = ORM.create().genLongId(type.getName());
            obj.set("id", id);
        }
        ORM.ensureAbove(id);
        LinkedHashMap<Long, Map<String, Object>> table = MemoryStore.table(type.getTable());
        Map<String, Object> row = table.computeIfAbsent(id, key -> new LinkedHashMap<>());
        row.putAll(toRow(type, obj));
        return id;
    }

    private static Map<String, Object> toRow(DynamicObjectType type, DynamicObject obj) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            if (!obj.hasValue(prop.getName())) {
                continue;
            }
            Object value = obj.getValue(prop.getName());
            if (prop.isEntry()) {
                if (value == null) {
                    continue;
                }
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (DynamicProperty.toLong(entry.getPkValue()) == 0L) {
                        entry.set("id", ORM.create().genLongId(prop.getName()));
                    }
                    entries.add(toRow(prop.getItemType(), entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            row.put(prop.getName(), value);
        }
        return row;
    }

    public static void delete(MainEntityType type, long id) {
        MemoryStore.table(type.getTable()).remove(id);
    }
}
