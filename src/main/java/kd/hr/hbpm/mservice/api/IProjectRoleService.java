/*
 * Declares project role operations with mixed result shapes: a string-keyed map, lists of maps, a
 * Boolean and an HrApiResponse, taking DynamicObject lists, maps or ids as input.
 */
package kd.hr.hbpm.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;

public interface IProjectRoleService {

    Map<String, Object> changeProjectRoleOrg(List<DynamicObject> projectTeamList);

    List<Map<String, Object>> getInfoByIdAndTime(List<Map<String, Object>> list);

    List<Map<String, String>> getCountByProjectId(List<Long> projectGroupIds, Date queryDate);

    Boolean changeParentRole(List<Map<String, Long>> list);

    HrApiResponse<Object> getProRoleVersionInfo(Long curProRoleId, Long oldMainDutyVid);
}
