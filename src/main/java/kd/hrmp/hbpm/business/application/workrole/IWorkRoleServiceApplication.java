/*
 * Declares moving work roles' first versions for given positions.
 */
package kd.hrmp.hbpm.business.application.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IWorkRoleServiceApplication {

    void updateWorkRole(List<DynamicObject> positions);
}
