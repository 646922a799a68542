/*
 * Declares operations that take positions mapped to effective dates, with V2 variants that also
 * take an admin-org id.
 */
package kd.hrmp.hbpm.business.application.position;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDarkPositionApplication {

    void cancelMainDutyDarkPosition(Map<DynamicObject, Date> positionToEffDate);

    void handleDarkPositionToBeLeader(Map<DynamicObject, Date> positionToEffDate);

    void cancelMainDutyDarkPositionV2(Map<DynamicObject, Date> positionToEffDate, long adminOrgId);

    void handleDarkPositionToBeLeaderV2(Map<DynamicObject, Date> positionToEffDate, long adminOrgId);
}
