package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;

public class DutyWorkRoleServiceApplicationImpl implements IDutyWorkRoleServiceApplication {

    @Override
    public void updateDutyRole(List<DynamicObject> positions) {
        throw new UnsupportedOperationException();
    }
}
