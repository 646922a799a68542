package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;

public class DarkPositionApplicationImpl implements IDarkPositionApplication {

    @Override
    public void cancelMainDutyDarkPosition(Map<DynamicObject, Date> positionToEffDate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleDarkPositionToBeLeader(Map<DynamicObject, Date> positionToEffDate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelMainDutyDarkPositionV2(Map<DynamicObject, Date> positionToEffDate, long adminOrgId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleDarkPositionToBeLeaderV2(Map<DynamicObject, Date> positionToEffDate, long adminOrgId) {
        throw new UnsupportedOperationException();
    }
}
