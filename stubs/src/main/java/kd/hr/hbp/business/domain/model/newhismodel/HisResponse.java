// Stand-in for the Kingdee HR base platform's history model (kd.hr.hbp): the answer of a version change.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private String code;
    private String message;
    private T data;

    public static <T> HisResponse<T> success(T data) {
        HisResponse<T> response = new HisResponse<>();
        response.code = "200";
        response.data = data;
        return response;
    }

    public static <T> HisResponse<T> fail(String message) {
        HisResponse<T> response = new HisResponse<>();
        response.code = "500";
        response.message = message;
        return response;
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
}
