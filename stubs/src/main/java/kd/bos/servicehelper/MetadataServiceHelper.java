// Stand-in for the Kingdee Cosmic platform (kd.bos): reads entity types from metadata/<app>.json on the classpath.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MetadataServiceHelper::build);
    }

    private static MainEntityType build(String entityNumber) {
        String app = entityNumber.substring(0, entityNumber.indexOf('_'));
        JSONObject def = readApp(app).getJSONObject(entityNumber);
        if (def == null) {
            throw new IllegalArgumentException("unknown entity: " + entityNumber);
        }
        MainEntityType type = new MainEntityType(entityNumber, def.getString("table") == null ? "t_" + entityNumber : def.getString("table"));
        addFields(type, def.getJSONObject("fields"));
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType itemType = new DynamicObjectType(entry);
                addFields(itemType, entries.getJSONObject(entry));
                type.addProperty(new DynamicProperty(entry, DynamicProperty.ENTRY, itemType));
            }
        }
        JSONObject operations = def.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, kind) -> type.getOperations().put(key, String.valueOf(kind)));
        }
        if (def.getJSONArray("mustinput") != null) {
            type.getMustInput().addAll(def.getJSONArray("mustinput").toJavaList(String.class));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null));
        if (fields != null) {
            fields.forEach((name, fieldType) -> type.addProperty(new DynamicProperty(name, String.valueOf(fieldType), null)));
        }
    }

    private static JSONObject readApp(String app) {
        try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream("metadata/" + app + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for app " + app);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
