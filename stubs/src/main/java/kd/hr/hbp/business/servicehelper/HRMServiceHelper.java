// Stand-in for the Kingdee HR base platform's micro-service calls (kd.hr.hbp): dispatches to the class registered in mservice/<app>.properties.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        Object service = getService(appId, serviceName);
        Object[] args = params == null ? new Object[0] : params;
        Method method = findMethod(service.getClass(), methodName, args);
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cloudId is ignored in this stub, which finds the service by app and service name only,
     * unlike the platform's call, which also uses the cloud to find the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeHRMPService(appId, serviceName, methodName, params);
    }

    public static Object getService(String appId, String serviceName) {
        return SERVICES.computeIfAbsent(appId + "/" + serviceName, key -> {
            String className = registry(appId).getProperty(serviceName);
            if (className == null) {
                throw new IllegalArgumentException("no service " + serviceName + " in app " + appId);
            }
            try {
                return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Properties registry(String appId) {
        Properties properties = new Properties();
        try (InputStream in = HRMServiceHelper.class.getClassLoader().getResourceAsStream("mservice/" + appId + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no app " + appId);
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /** The public method of that name whose parameters take the arguments. */
    private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                if (args[i] != null && !(type.isPrimitive() || type.isInstance(args[i]))) {
                    fits = false;
                }
            }
            if (fits) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments in " + clazz.getName());
    }
}
