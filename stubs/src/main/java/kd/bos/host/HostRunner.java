// Stand-in for the Kingdee Cosmic host (kd.bos): loads a data file into the store and serves the registered micro-services and OpenAPI controllers on 127.0.0.1.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.MemoryStore;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HostRunner {

    private static final Map<String, Object[]> ROUTES = new HashMap<>();
    private static final SerializeConfig JSON_CONFIG = new SerializeConfig();

    public static void main(String[] args) throws Exception {
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--data".equals(args[i])) {
                MemoryStore.loadFile(args[i + 1]);
            }
        }
        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd";
        JSON_CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(fields((DynamicObject) object)));
        registerControllers();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HostRunner::handle);
        server.start();
        System.err.println("hbpm host serving on http://127.0.0.1:" + port);
    }

    private static Map<String, Object> fields(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (obj.hasValue(property.getName())) {
                map.put(property.getName(), obj.getValue(property.getName()));
            }
        }
        return map;
    }

    private static void registerControllers() throws Exception {
        for (URL dir : java.util.Collections.list(HostRunner.class.getClassLoader().getResources("mservice"))) {
            File[] files = new File(dir.toURI()).listFiles((d, name) -> name.endsWith(".properties"));
            for (File file : files == null ? new File[0] : files) {
                String app = file.getName().replace(".properties", "");
                String controllers = HRMServiceHelper.registry(app).getProperty("openapi.controllers", "");
                for (String className : controllers.split(",")) {
                    if (className.trim().isEmpty()) {
                        continue;
                    }
                    Class<?> clazz = Class.forName(className.trim());
                    String base = clazz.getAnnotation(ApiMapping.class).value();
                    Object controller = clazz.getDeclaredConstructor().newInstance();
                    for (Method method : clazz.getMethods()) {
                        ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                        if (mapping != null) {
                            ROUTES.put(base + mapping.value(), new Object[]{controller, method});
                        }
                    }
                }
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ROUTES.containsKey(path)) {
                Object[] route = ROUTES.get(path);
                Method method = (Method) route[1];
                JSONObject json = body.isEmpty() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
                Parameter[] parameters = method.getParameters();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    ApiParam param = parameters[i].getAnnotation(ApiParam.class);
                    args[i] = convert(json.get(param == null ? parameters[i].getName() : param.value()), parameters[i].getParameterizedType());
                }
                result = method.invoke(route[0], args);
            } else if (path.startsWith("/mservice/") && path.split("/").length == 5) {
                String[] parts = path.split("/");
                Object service = HRMServiceHelper.getService(parts[2], parts[3]);
                JSONArray json = body.isEmpty() ? new JSONArray() : JSON.parseArray(body);
                Method method = findMethod(service.getClass(), parts[4], json.size());
                Object[] args = new Object[json.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(json.get(i), method.getGenericParameterTypes()[i]);
                }
                result = HRMServiceHelper.invokeHRMPService(parts[2], parts[3], parts[4], args);
            } else {
                status = 404;
                result = java.util.Collections.singletonMap("error", "no route " + path);
            }
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            status = 500;
            result = java.util.Collections.singletonMap("error", String.valueOf(cause));
        }
        byte[] reply = JSON.toJSONString(result, JSON_CONFIG, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Method findMethod(Class<?> clazz, String name, int count) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + count + " arguments");
    }

    /** JSON into the parameter's type; where the type is Object, whole numbers become Long and yyyy-MM-dd texts Date. */
    private static Object convert(Object json, Type type) {
        if (json == null) {
            return null;
        }
        Class<?> raw = TypeUtils.getClass(type);
        Type[] typeArgs = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (raw == Object.class) {
            return loose(json);
        }
        if (raw == DynamicObject.class) {
            JSONObject data = (JSONObject) json;
            DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType(data.getString("entity")));
            data.forEach((key, value) -> {
                if (!"entity".equals(key)) {
                    obj.set(key, loose(value));
                }
            });
            return obj;
        }
        if (raw.isArray()) {
            JSONArray items = (JSONArray) json;
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), raw.getComponentType()));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> items = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                items.add(convert(item, typeArgs.length == 1 ? typeArgs[0] : Object.class));
            }
            return items;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((key, value) -> map.put(convert(key, typeArgs.length == 2 ? typeArgs[0] : Object.class),
                    convert(value, typeArgs.length == 2 ? typeArgs[1] : Object.class)));
            return map;
        }
        return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
    }

    private static Object loose(Object json) {
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return DynamicProperty.toDate(json);
        }
        if (json instanceof JSONObject) {
            if (((JSONObject) json).containsKey("entity")) {
                return convert(json, DynamicObject.class);
            }
            return convert(json, Map.class);
        }
        if (json instanceof JSONArray) {
            return convert(json, List.class);
        }
        return json;
    }
}
