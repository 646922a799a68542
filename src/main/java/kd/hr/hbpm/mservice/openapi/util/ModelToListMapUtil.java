/*
 * Turns a list of models into a list of field-name-to-value maps by reflecting over the declared
 * fields of one given class. The constructor fixes the list and the class. convert walks the list
 * in order and calls convertToMap per element, so each output map sits at its model's index. A
 * failure on any element aborts the whole call.
 */
package kd.hr.hbpm.mservice.openapi.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.hr.hbpm.mservice.openapi.model.position.MultiLangModel;

public class ModelToListMapUtil<T> {
    private static final Log LOG = LogFactory.getLog(ModelToListMapUtil.class);
    private final List<T> models;
    /**
     * Only this class's own declared fields are read, so inherited fields are ignored; each model
     * must be an instance of it, or the field read throws.
     */
    private final Class<?> clazz;

    public ModelToListMapUtil(List<T> models, Class<?> clazz) {
        this.models = models;
        this.clazz = clazz;
    }

    /**
     * Flattens the declared fields of obj into a map: "ext" map entries are merged in,
     * multi-language fields become zh_CN/zh_TW/en_US maps.
     */
    private <T> Map<String, Object> convertToMap(Class<?> clazz, T obj) throws IllegalAccessException {
        Map<String, Object> result = new HashMap<>();
        // Every map starts with id set to null; an ext entry or a field named id later overwrites
        // it.
        result.put("id", null);
        // getDeclaredFields has no guaranteed order, so when an ext key equals a field name, which
        // value wins depends on that order.
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (f.isSynthetic()) {
                continue;
            }
            ReflectionUtils.makeAccessible(f);
            // ext is merged only when its type is a Map; its own name never becomes a key.
            if ("ext".equals(f.getName())) {
                Class<?> type = f.getType();
                if (Map.class.isAssignableFrom(type)) {
                    Object extMap = f.get(obj);
                    if (extMap != null) {
                        Map<String, Object> castMap = (Map)extMap;
                        castMap.forEach((key, value) -> {
                            result.put(key, value);
                        });
                    }
                }
            } else {
                Class<?> type = f.getType();
                if (MultiLangModel.class.isAssignableFrom(type)) {
                    Object mulMap = f.get(obj);
                    // A null multi-language field adds no key, unlike a null plain field, which is
                    // stored with a null value.
                    if (mulMap != null) {
                        MultiLangModel model = (MultiLangModel) mulMap;
                        Map<String, Object> map = new HashMap<>();
                        map.put("zh_CN", model.getZh_CN());
                        map.put("zh_TW", model.getZh_TW());
                        map.put("en_US", model.getEn_US());
                        result.put(f.getName(), map);
                    }
                } else if(!"serialVersionUID".equals(f.getName())){
                    result.put(f.getName(), f.get(obj));
                }

            }
        }
        return result;
    }

    /**
     * list<Model> to list<Map>
     */
    public List<Map<String, Object>> convert() {
        List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
        // The try covers the whole loop, so one failing model discards every map already built; a
        // null models list also ends up here.
        try {
            for (int idx = 0; idx < models.size(); idx++) {
                T obj = models.get(idx);
                Map<String, Object> convertToMap = convertToMap(clazz, obj);
                objects.add(convertToMap);
            }
        } catch (Exception ex) {
            LOG.error("DynamicObjectTranslator convertToMap error", ex);
            throw new IllegalArgumentException("convert to map error", ex);
        }
        return objects;
    }
}
