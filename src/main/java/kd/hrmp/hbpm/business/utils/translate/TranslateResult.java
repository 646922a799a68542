/*
 * Holds the outcome of converting one input model into a DynamicObject. The input model is fixed
 * at construction, while the object, the success flag and the error messages can be replaced
 * through setters afterwards.
 */
package kd.hrmp.hbpm.business.utils.translate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模型转换结果：一个入参模型及其转换出的动态对象、错误信息
 *
 * @param <T> 入参模型类型
 */
public class TranslateResult<T> {

    private final T originalModel;

    private DynamicObject dynamicObject;

    /**
     * Starts true, so a result counts as successful unless a caller sets it to false.
     */
    private boolean success = true;

    /**
     * Null until setErrorMsg is called, because the constructor creates no list.
     */
    private List<String> errorMsg;

    public TranslateResult(T originalModel, DynamicObject dynamicObject) {
        this.originalModel = originalModel;
        this.dynamicObject = dynamicObject;
    }

    public T getOriginalModel() {
        return originalModel;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(List<String> errorMsg) {
        this.errorMsg = errorMsg;
    }
}
