/*
 * Small shared helpers: a null-or-empty array test, a result map with the keys code, ErrMsg and
 * data, and the conversion of a DynamicObject into a map keyed by property name.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 职位通用工具
 */
public class PositionUtils {

    public static boolean isArrayEmpty(Object[] arr) {
        return arr == null || arr.length == 0;
    }

    public static Map<String, Object> buildSuccessResult(int code, String ErrMsg, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", code);
        result.put("ErrMsg", ErrMsg);
        result.put("data", data);
        return result;
    }

    /**
     * 动态对象的属性转为 Map（基础资料取其 id），null 返回 null
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dyn) {
        if (dyn == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(16);
        // Walks every property of the object's type, including ones never set, and replaces
        // referenced objects with their primary key; values that are not DynamicObjects, such as
        // entry collections, are kept as they are.
        for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
            Object value = dyn.get(property);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
