/*
 * Looks up versions of work roles in hbpm_workroleshr through one shared helper, returning flat id
 * and boid rows for each role's version in effect on a given date.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位（工作角色）查询仓储
 */
public class WorkRoleQueryRepository {

    private static final WorkRoleQueryRepository INSTANCE = new WorkRoleQueryRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_workroleshr");

    public static WorkRoleQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 岗位在 date 生效的版本：boid，id（版本 id）
     */
    public DynamicObject[] queryWorkroleHis(List<Long> roleBoids, Date date) {
        // Unlike the reporting-relation versionAt, no enable filter is added here, and the date is
        // passed through without a null default.
        return helper.queryOriginalArray("id,boid", PositionQueryRepository.versionAt("boid", roleBoids, date));
    }
}
