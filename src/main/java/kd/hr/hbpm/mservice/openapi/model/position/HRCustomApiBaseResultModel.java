/*
 * Serializable bean that reports one submitted record: its index, whether it succeeded, the
 * operation type, its id and number, extra key values and error messages. Each field has a plain
 * getter and setter, and the ApiModel and ApiParam annotations describe it to the OpenAPI layer.
 */
package kd.hr.hbpm.mservice.openapi.model.position;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class HRCustomApiBaseResultModel implements Serializable {

    private static final long serialVersionUID = -2613850276931528174L;

    @ApiParam("数据索引")
    private int billIndex;

    @ApiParam("数据状态")
    private boolean billStatus;

    @ApiParam("操作类型")
    private String type;

    @ApiParam("id")
    private Long id;

    @ApiParam("编码")
    private String number;

    /**
     * Starts null; the setter stores the caller's map as given, without a copy.
     */
    @ApiParam("主键信息")
    private Map<String, Object> keys;

    /**
     * Starts null; the setter stores the caller's list as given, so later changes to that list
     * show through here.
     */
    @ApiParam("错误信息")
    private List<String> errors;

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public boolean getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, Object> keys) {
        this.keys = keys;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
