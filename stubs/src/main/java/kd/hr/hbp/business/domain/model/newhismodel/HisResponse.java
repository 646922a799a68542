// Stand-in for the Kingdee HR base platform's history model (kd.hr.hbp): the answer of a version change.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private String code;
    private T data;

    public static <T> HisResponse<T> success(T data) {
        HisResponse<T> response = new HisResponse<>();
        response.code = "200";
        response.data = data;
        return response;
    }

    public String getCode() {
        return code;
    }

    /** The stand-in's version change does not fail: no message. */
    public String getMessage() {
        return null;
    }

    public T getData() {
        return data;
    }
}
