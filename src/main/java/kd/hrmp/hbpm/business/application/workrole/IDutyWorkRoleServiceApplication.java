/*
 * Declares moving duty roles' first versions for a list of positions.
 */
package kd.hrmp.hbpm.business.application.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDutyWorkRoleServiceApplication {

    void updateDutyRole(List<DynamicObject> positions);
}
