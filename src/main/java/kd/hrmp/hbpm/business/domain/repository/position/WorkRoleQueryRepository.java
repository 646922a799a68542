package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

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
        Date day = HRDateTimeUtils.truncateDate(date);
        return helper.queryOriginalArray("id,boid", new QFilter[]{new QFilter("boid", "in", roleBoids),
                new QFilter("iscurrentversion", "=", "0"), HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS,
                new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)});
    }
}
