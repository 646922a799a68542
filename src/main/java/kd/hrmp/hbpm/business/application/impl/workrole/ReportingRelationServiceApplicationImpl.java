package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 汇报关系（hbpm_reportingrelation）应用服务。
 */
public class ReportingRelationServiceApplicationImpl {

    private static final String ENTITY = "hbpm_reportingrelation";

    /**
     * 汇报关系的属性变更：opType "1" 从各数据的 bsed（空则今天）生成新版本，"2" 修订当前数据及其最新版本
     * （项目角色换上级时用 "2"）。数据的 boid（没有时取 id）为当前汇报关系的 id；数据不存在或保存失败抛 KDBizException。
     *
     * @return 变更的汇报关系 id
     */
    public List<Long> changeReportRelationsProp(String opType, List<DynamicObject> reportRelations) {
        return WorkRoleNewHisUtils.changeProp(ENTITY, opType, reportRelations);
    }
}
