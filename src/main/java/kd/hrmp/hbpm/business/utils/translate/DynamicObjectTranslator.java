/*
 * Builds one new DynamicObject of the target entity for each input map and pairs it with its model
 * in a TranslateResult. translate first gathers every reference code from all maps and resolves
 * them with one query per referenced entity. It then reserves one batch of ids and fills each
 * object field by field, collecting errors per row instead of throwing. models is read at the same
 * index as modelMaps, so the two lists must line up.
 */
package kd.hrmp.hbpm.business.utils.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 把接口入参模型（ModelToListMapUtil 转出的 Map）翻译为实体的动态对象：
 * 基础资料按编码查找（历史实体取当前版本），多语言取 zh_CN 文本，其余值按字段类型转换；
 * 查不到的编码记入该条的错误信息。引用本实体的编码（如上级岗位）查不到时不算错误，留给调用方在同批数据中匹配。
 *
 * @param <T> 入参模型类型
 */
public class DynamicObjectTranslator<T> {

    private static final Log LOG = LogFactory.getLog(DynamicObjectTranslator.class);

    private static final String LOCALE_TEXT = "zh_CN";

    private final List<T> models;

    private final String entityNumber;

    private final Class<T> modelClass;

    private final List<Map<String, Object>> modelMaps;

    public DynamicObjectTranslator(List<T> models, String entityNumber, Class<T> modelClass, List<Map<String, Object>> modelMaps) {
        this.models = models;
        this.entityNumber = entityNumber;
        this.modelClass = modelClass;
        this.modelMaps = modelMaps;
    }

    public List<TranslateResult<T>> translate() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        Map<String, Map<String, Long>> refIds = queryReferenceIds(entityType);
        // Ids are reserved for every row up front; a row takes its reserved id only when its map
        // did not set a non-zero id, so some reserved ids can go unused.
        long[] ids = ORM.create().genLongIds(entityNumber, modelMaps.size());
        List<TranslateResult<T>> results = new ArrayList<>(modelMaps.size());
        for (int i = 0; i < modelMaps.size(); i++) {
            DynamicObject dynamicObject = new DynamicObject(entityType);
            List<String> errors = new ArrayList<>();
            for (Map.Entry<String, Object> entry : modelMaps.get(i).entrySet()) {
                translateValue(entityType, dynamicObject, entry.getKey(), entry.getValue(), refIds, errors);
            }
            if (dynamicObject.getLong("id") == 0L) {
                dynamicObject.set("id", ids[i]);
            }
            TranslateResult<T> result = new TranslateResult<>(models.get(i), dynamicObject);
            if (!errors.isEmpty()) {
                // Errors are logged and attached, but the partly filled object is still returned
                // with the result.
                LOG.info("translate {} to {} failed: {}", modelClass.getSimpleName(), entityNumber, errors);
                result.setSuccess(false);
                result.setErrorMsg(errors);
            }
            results.add(result);
        }
        return results;
    }

    private void translateValue(DynamicObjectType entityType, DynamicObject dynamicObject, String key, Object value,
                                Map<String, Map<String, Long>> refIds, List<String> errors) {
        DynamicProperty property = entityType.getProperty(key);
        // A map value is treated as multilingual text and reduced to its zh_CN entry; a map
        // without that entry yields null and the field is skipped.
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get(LOCALE_TEXT);
        }
        // Keys that are not properties of the entity are ignored without an error.
        if (property == null || value == null) {
            return;
        }
        String refEntity = property.getRefEntity();
        if (refEntity == null) {
            dynamicObject.set(key, value);
            return;
        }
        String code = value.toString();
        if (HRStringUtils.isEmpty(code)) {
            return;
        }
        // queryReferenceIds saw the same keys and non-null values, so refIds holds an entry for
        // every referenced entity reached here.
        Long id = refIds.get(refEntity).get(code);
        if (id != null) {
            dynamicObject.set(key, id);
        } else if (!entityNumber.equals(refEntity)) {
            errors.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”的值“%2$s”查询结果不存在，请修改。",
                    "DynamicObjectTranslator_0", "hrmp-hbpm-business", new Object[0]), key, code));
        }
    }

    /**
     * 按引用的实体批量查询入参中的编码
     *
     * @return 引用实体 -> (编码 -> id)
     */
    private Map<String, Map<String, Long>> queryReferenceIds(DynamicObjectType entityType) {
        Map<String, Set<String>> codesByEntity = new HashMap<>();
        for (Map<String, Object> modelMap : modelMaps) {
            modelMap.forEach((key, value) -> {
                DynamicProperty property = entityType.getProperty(key);
                // Codes are gathered as strings into a set per referenced entity, so each distinct
                // code is queried once.
                if (property != null && property.getRefEntity() != null && value != null) {
                    codesByEntity.computeIfAbsent(property.getRefEntity(), v -> new HashSet<>()).add(value.toString());
                }
            });
        }
        Map<String, Map<String, Long>> refIds = new HashMap<>(codesByEntity.size());
        codesByEntity.forEach((refEntity, codes) -> {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("number", "in", codes));
            // For entities that have iscurrentversion, only current rows are matched, so an older
            // version's id is never returned for a code.
            if (MetadataServiceHelper.getDataEntityType(refEntity).getProperty("iscurrentversion") != null) {
                filters.add(new QFilter("iscurrentversion", "=", "1"));
            }
            DynamicObject[] rows = new HRBaseServiceHelper(refEntity)
                    .queryOriginalArray("id,number", filters.toArray(new QFilter[0]));
            Map<String, Long> idByCode = new HashMap<>(rows.length);
            for (DynamicObject row : rows) {
                // When several rows share a code, putIfAbsent keeps the first one returned.
                idByCode.putIfAbsent(row.getString("number"), row.getLong("id"));
            }
            refIds.put(refEntity, idByCode);
        });
        return refIds;
    }
}
