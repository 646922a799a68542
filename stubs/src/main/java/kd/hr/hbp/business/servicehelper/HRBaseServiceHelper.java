// Stand-in for the Kingdee HR base platform (kd.hr.hbp): loads, queries and writes one entity's rows in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityRows;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private MainEntityType type() {
        return MetadataServiceHelper.getDataEntityType(entityName);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return EntityRows.query(type(), filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    /** Flat rows: one property per selected name (or alias); a reference selected bare holds its id. */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = type();
        DynamicObjectType flatType = new DynamicObjectType(entityName, true);
        List<String[]> selects = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            selects.add(new String[]{path, alias});
            flatType.addProperty(new DynamicProperty(alias, fieldType(type, path), null));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject full : EntityRows.query(type, filters, orderBy)) {
            DynamicObject flat = new DynamicObject(flatType);
            for (String[] select : selects) {
                Object value = full.hasValue(select[0]) ? full.getValue(select[0]) : full.get(select[0]);
                flat.putValue(select[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(flat);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static String fieldType(DynamicObjectType type, String path) {
        String[] names = path.split("\\.");
        DynamicProperty property = null;
        for (String name : names) {
            if (type == null) {
                return null;
            }
            property = type.getProperty(name);
            if (property == null) {
                return "id".equals(name) ? "long" : null;
            }
            type = property.isEntry() ? property.getItemType()
                    : property.getRefEntity() == null ? null : MetadataServiceHelper.getDataEntityType(property.getRefEntity());
        }
        return property == null ? null : property.getType();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }

    public Object saveOne(DynamicObject obj) {
        return EntityRows.write(type(), obj);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = saveOne(objs[i]);
        }
        return ids;
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject obj : loadDynamicObjectArray(filters)) {
            EntityRows.delete(type(), (Long) obj.getPkValue());
        }
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public int count(QFilter[] filters) {
        return loadDynamicObjectArray(filters).length;
    }
}
