// Stand-in for the Kingdee Cosmic platform (kd.bos): result of a business API call.
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.message = message;
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = fail(message);
        result.errorCode = errorCode;
        return result;
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", result.success);
        map.put("errorCode", result.errorCode);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
