package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

/**
 * 项目角色查询
 */
public class ProjectRoleQueryRepository {

    private static final ProjectRoleQueryRepository INSTANCE = new ProjectRoleQueryRepository();

    private static final String SELECT_RPC =
            "id,boid,number,name,projteam,adminorg,isdutypers,superroles,enable,bsed,bsled";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectroles");

    public static ProjectRoleQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询项目组下的项目角色（当前版本）
     *
     * @param projectTeamIds 项目组id
     * @return 项目角色（平铺字段）
     */
    public DynamicObject[] queryByProjectTeamByRPC(List<Long> projectTeamIds) {
        QFilter teamFilter = new QFilter("projteam", "in", projectTeamIds);
        return helper.queryOriginalArray(SELECT_RPC,
                new QFilter[]{teamFilter, HisFieldNameConstants.FILTER_IS_CURRENT_VERSION}, "id asc");
    }
}
