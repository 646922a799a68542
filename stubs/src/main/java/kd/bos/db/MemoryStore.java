// Stand-in for the Kingdee Cosmic platform's database (kd.bos): one in-memory store of rows per table, loadable from a JSON data file.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class MemoryStore {

    private static Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();

    private MemoryStore() {
    }

    public static synchronized void reset() {
        tables = new HashMap<>();
    }

    static synchronized LinkedHashMap<Long, Map<String, Object>> table(String table) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    public static void loadResource(String resource) {
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + resource);
            }
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void loadFile(String path) {
        try {
            load(Files.readString(Paths.get(path)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads {"entity": [ {row}, ... ]}: references as ids, dates as yyyy-MM-dd, entries as arrays of rows. */
    private static void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(type);
                rows.getJSONObject(i).forEach(obj::set);
                EntityRows.write(type, obj);
            }
        }
    }

    /** A copy of every table, to put back with {@link #restore}. */
    public static synchronized Map<String, LinkedHashMap<Long, Map<String, Object>>> snapshot() {
        Map<String, LinkedHashMap<Long, Map<String, Object>>> copy = new HashMap<>();
        tables.forEach((name, rows) -> {
            LinkedHashMap<Long, Map<String, Object>> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, copyRow(row)));
            copy.put(name, rowsCopy);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Long, Map<String, Object>>> snapshot) {
        tables = snapshot;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRow(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>();
        row.forEach((key, value) -> {
            if (value instanceof List) {
                List<Map<String, Object>> entries = new ArrayList<>();
                ((List<Map<String, Object>>) value).forEach(entry -> entries.add(copyRow(entry)));
                value = entries;
            }
            copy.put(key, value);
        });
        return copy;
    }
}
