/*
 * Contract for project-role writes and version reads. The three writes return the history-model
 * save response. The version read returns before and after field maps keyed by project-role boid.
 */
package kd.hrmp.hbpm.business.application.projectrole;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * 项目角色应用服务
 */
public interface IProjectRoleApplication {

    HisResponse<VersionChangeRespData> saveProjectRoles(List<DynamicObject> projectRoles);

    HisResponse<VersionChangeRespData> disableProjectRoles(List<DynamicObject> projectRoles);

    HisResponse<VersionChangeRespData> changeProjectRoleByProjectTeam(List<DynamicObject> projectTeams);

    Map<Long, Map<String, Map<String, Object>>> getProRoleVersionInfoByVid(Long curProRoleId, Long oldMainDutyVid);
}
