/*
 * Turns a list of DynamicObjects into ordered field-to-text maps for log output, where each
 * requested field becomes a string, referenced objects are reduced to their primary key and dates
 * are formatted by HRDateTimeUtils.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * DynamicObject 日志输出辅助：把指定字段转成文本，基础资料取其 id
 */
public class DynamicObjectLogHelper {

    public static List<Map<String, String>> convertDynamicObject2Map(List<DynamicObject> dyns, String[] fields) {
        List<Map<String, String>> result = new ArrayList<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            Map<String, String> map = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                // A field the object's type does not declare maps to null rather than failing, so
                // one fields array can serve objects of different types; the LinkedHashMap keeps
                // the given field order.
                map.put(field, toText(dyn.containsProperty(field) ? dyn.get(field) : null));
            }
            result.add(map);
        }
        return result;
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return HRDateTimeUtils.formatDate((Date) value);
        }
        return String.valueOf(value);
    }
}
