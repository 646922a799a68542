/*
 * Moves the first version of duty roles earlier in step with their positions. For each position,
 * it finds the current duty-role rows whose position field equals that position's boid. It then
 * hands each row's id and the position's bsed to WorkRoleNewHisUtils.moveFirstVersion.
 */
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 职责角色（hbpm_dutyroles）应用服务。
 */
public class DutyWorkRoleServiceApplicationImpl implements IDutyWorkRoleServiceApplication {

    private static final String ENTITY = "hbpm_dutyroles";

    /**
     * 岗位首版本提前后，该岗位（position 为岗位 boid）的职责角色首版本也提前到岗位的 bsed（已更早的不动）。
     */
    @Override
    public void updateDutyRole(List<DynamicObject> positions) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        for (DynamicObject position : positions) {
            // Only ids of current rows are read, which is all moveFirstVersion is given.
            DynamicObject[] dutyRoles = helper.queryOriginalArray("id", new QFilter[]{
                new QFilter("position", "=", WorkRoleNewHisUtils.boidOf(position)), HisFieldNameConstants.FILTER_IS_CURRENT_VERSION});
            for (DynamicObject dutyRole : dutyRoles) {
                // Every duty role of the same position receives that position's bsed.
                WorkRoleNewHisUtils.moveFirstVersion(ENTITY, dutyRole.getLong("id"), position.getDate("bsed"));
            }
        }
    }
}
