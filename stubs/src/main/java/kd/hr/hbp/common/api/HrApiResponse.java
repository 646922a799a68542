// Stand-in for the Kingdee Cosmic platform (kd.hr.hbp): HR API response.
package kd.hr.hbp.common.api;

import java.io.Serializable;

public class HrApiResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String SUCCESS = "200";

    private String code;
    private String message;
    private T data;

    public static <T> HrApiResponse<T> fail(String code, String message) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.code = code;
        response.message = message;
        return response;
    }

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.code = SUCCESS;
        response.data = data;
        return response;
    }

    public boolean isSuccess() {
        return SUCCESS.equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
