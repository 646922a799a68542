/*
 * Thin static entry points for duty roles. Each call forwards to WorkRolesApiServiceHelper's
 * shared add, changeProp or delete with the DUTY_ROLE entity, so input checks, the transaction and
 * the error codes are those of that class. No status change is offered here.
 */
package kd.hrmp.hbpm.business.service.workroles;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * 职责角色（hbpm_dutyroles，历史模型，与工作角色同表：adminorg 负责的组织，position 承担职责的岗位，
 * mainpeoincharge "1" 主负责人）的对外服务。opType 与 errorCode 同 {@link WorkRolesApiServiceHelper}。
 */
public class DutyRolesApiServiceHelper {

    /**
     * 新增职责角色，data 为新数据的 id。
     */
    public static ApiResult addDutyRoles(List<DynamicObject> dutyRoles) {
        return WorkRolesApiServiceHelper.add(WorkRolesApiServiceHelper.DUTY_ROLE, dutyRoles);
    }

    /**
     * 变更（opType "1"）或修订（"2"）职责角色上设了值的字段。
     */
    public static ApiResult changeDutyRolesProp(String opType, List<DynamicObject> dutyRoleProps) {
        return WorkRolesApiServiceHelper.changeProp(WorkRolesApiServiceHelper.DUTY_ROLE, opType, dutyRoleProps);
    }

    /**
     * 删除职责角色及其全部版本。
     */
    public static ApiResult deleteDutyRoles(List<Long> ids) {
        return WorkRolesApiServiceHelper.delete(WorkRolesApiServiceHelper.DUTY_ROLE, ids);
    }
}
