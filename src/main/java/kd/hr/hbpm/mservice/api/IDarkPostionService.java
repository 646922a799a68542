/*
 * Declares three operations that return string-keyed maps. The two leader handlers take ids mapped
 * to dates plus a target flag, and the V2 form also takes an admin org id.
 */
package kd.hr.hbpm.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IDarkPostionService {

    Map<String, Object> handlePositionIsLeader(Map<Long, Date> darkPositionIdMaps, boolean leader);

    Map<String, Object> handlePositionIsLeaderV2(Map<Long, Date> darkPositionIdMaps, boolean leader, long adminOrgId);

    Map<String, Object> darkPosFromEmployedDataUpgrade(List<Map<String, Object>> darkPositionIdToBsedMapList);
}
