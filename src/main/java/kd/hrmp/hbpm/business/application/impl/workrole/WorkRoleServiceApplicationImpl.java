/*
 * Moves each position's linked work role's first version to the position's bsed through
 * WorkRoleNewHisUtils.moveFirstVersion.
 */
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 工作角色（hbpm_workroleshr）应用服务。
 */
public class WorkRoleServiceApplicationImpl implements IWorkRoleServiceApplication {

    /**
     * 岗位首版本提前后，岗位的工作角色（workrole，为其 boid）首版本也提前到岗位的 bsed（已更早的不动）。
     */
    @Override
    public void updateWorkRole(List<DynamicObject> positions) {
        for (DynamicObject position : positions) {
            long workRole = position.getLong("workrole");
            // A zero workrole means no linked work role, so that position is skipped.
            if (workRole != 0L) {
                WorkRoleNewHisUtils.moveFirstVersion("hbpm_workroleshr", workRole, position.getDate("bsed"));
            }
        }
    }
}
