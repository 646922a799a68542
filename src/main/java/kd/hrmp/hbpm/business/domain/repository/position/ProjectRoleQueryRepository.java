/*
 * Reads the project role versions in effect on a given day for a set of project teams. It works
 * through one shared eager singleton whose helper is bound to hbpm_projectroles.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色查询
 */
public class ProjectRoleQueryRepository {

    private static final ProjectRoleQueryRepository INSTANCE = new ProjectRoleQueryRepository();

    /**
     * A flat field list, so rows come back as plain columns rather than loaded references.
     */
    private static final String SELECT_RPC =
            "id,boid,number,name,projteam,adminorg,isdutypers,superroles,enable,bsed,bsled";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectroles");

    public static ProjectRoleQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询项目组下某日生效的项目角色版本
     *
     * @param projectTeamIds 项目组id
     * @param effDt          生效日期
     * @return 项目角色版本（平铺字段）
     */
    public DynamicObject[] queryByProjectTeamByRPC(List<Long> projectTeamIds, Date effDt) {
        // The filter comes from PositionQueryRepository.versionAt on projteam, and ordering by id
        // keeps the result order stable.
        return helper.queryOriginalArray(SELECT_RPC,
                PositionQueryRepository.versionAt("projteam", projectTeamIds, effDt), "id asc");
    }
}
