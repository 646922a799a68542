// Stand-in for the Kingdee Cosmic platform's operation service (kd.bos): runs an entity's save/change/enable/disable operations on the in-memory store.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities == null || dataEntities.length == 0) {
            return result;
        }
        MainEntityType type = (MainEntityType) dataEntities[0].getDataEntityType();
        String kind = type.getOperations().get(opKey);
        if (kind == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no operation " + opKey);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(type.getName());
        ValidateResult errors = new ValidateResult();
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            String message = validate(kind, type, helper, obj);
            if (message == null && "save".equals(kind) && obj.getString("number") != null
                    && valid.stream().anyMatch(v -> obj.getString("number").equals(v.getString("number")))) {
                message = "number " + obj.getString("number") + " already exists";
            }
            if (message == null) {
                valid.add(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                errors.getAllErrorInfo().add(new OperateErrorInfo(obj.getPkValue(), message));
            }
        }
        if ("save".equals(kind) || "change".equals(kind)) {
            // ids the caller chose are taken: new version ids must not land on a later object of the batch
            valid.forEach(obj -> ORM.ensureAbove((Long) obj.getPkValue()));
            for (DynamicObject obj : valid) {
                if ("change".equals(kind)) {
                    obj.set("boid", obj.getPkValue());
                }
                HisVersionParamBo param = new HisVersionParamBo();
                param.setEntityNumber(type.getName());
                param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
                param.setHisDyns(new DynamicObject[]{obj});
                HisModelController.getInstance().hisVersionChange(param);
            }
        } else {
            for (DynamicObject obj : valid) {
                for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", obj.getPkValue())})) {
                    row.set("enable", "enable".equals(kind) ? "1" : "0");
                    helper.saveOne(row);
                }
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
            result.setSuccess(false);
            result.setMessage(errors.getAllErrorInfo().size() + " of " + dataEntities.length + " failed: "
                    + errors.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }

    private static String validate(String kind, MainEntityType type, HRBaseServiceHelper helper, DynamicObject obj) {
        if ("save".equals(kind)) {
            for (String field : type.getMustInput()) {
                Object value = obj.get(field);
                if (value == null || value.toString().trim().isEmpty()) {
                    return "field " + field + " is required";
                }
            }
            if (helper.isExists(new QFilter[]{new QFilter("number", "=", obj.getString("number")),
                    new QFilter("iscurrentversion", "=", "1"), new QFilter("id", "!=", obj.getPkValue())})) {
                return "number " + obj.getString("number") + " already exists";
            }
            return null;
        }
        if (!helper.isExists(new QFilter[]{new QFilter("id", "=", obj.getPkValue()), new QFilter("iscurrentversion", "=", "1")})) {
            return "data " + obj.getPkValue() + " does not exist";
        }
        return null;
    }
}
