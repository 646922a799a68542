/*
 * Builds DynamicObjects in memory from a DyMapModel. map2DynamicObject resolves the entity type
 * once, creates one object per row in row order, and passes reference values to toReference.
 * Nothing is saved; the caller receives the list.
 */
package kd.hrmp.hbpm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.model.DyMapModel;

/**
 * Map 数据转为动态对象：每个 Map 一个 {@code model.getMetadata()} 实体的对象，键为字段名，不属于该实体的键忽略。
 * 基础资料字段给 id：库中有则为加载的对象，没有（如同批新增的上级）则为只带 id 的对象。
 */
public class Map2Dy {

    public List<DynamicObject> map2DynamicObject(DyMapModel model) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(model.getMetadata());
        // model.getData() must not be null; an empty list gives an empty result.
        List<DynamicObject> result = new ArrayList<>(model.getData().size());
        for (Map<String, Object> row : model.getData()) {
            DynamicObject dynamicObject = new DynamicObject(entityType);
            row.forEach((key, value) -> {
                DynamicProperty property = entityType.getProperty(key);
                if (property == null) {
                    return;
                }
                String refEntity = property.getRefEntity();
                // Plain fields and null values are set as given, so a null reference value leaves
                // the field null instead of building an object.
                dynamicObject.set(key, refEntity == null || value == null ? value : toReference(refEntity, value));
            });
            result.add(dynamicObject);
        }
        return result;
    }

    private DynamicObject toReference(String refEntity, Object id) {
        // The id is parsed from its string form: a Long 123 or the text "123" both give 123, but
        // 1.5 or "abc" throws NumberFormatException, which stops the whole conversion.
        long refId = Long.parseLong(String.valueOf(id));
        DynamicObject reference = new HRBaseServiceHelper(refEntity).loadDynamicObject(refId);
        if (reference == null) {
            reference = new DynamicObject(MetadataServiceHelper.getDataEntityType(refEntity));
            reference.set("id", refId);
        }
        return reference;
    }
}
