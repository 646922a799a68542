package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;

public class WorkRoleServiceApplicationImpl implements IWorkRoleServiceApplication {

    @Override
    public void updateWorkRole(List<DynamicObject> positions) {
        throw new UnsupportedOperationException();
    }
}
