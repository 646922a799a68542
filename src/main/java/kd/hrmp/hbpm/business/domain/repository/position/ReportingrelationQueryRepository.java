/*
 * Reads reporting-relation rows from hbpm_reportingrelation through one shared
 * HRBaseServiceHelper. Each query combines filter arrays from PositionQueryRepository with enable,
 * date or reporting-type conditions. Most methods return flat rows from queryOriginalArray with
 * only the listed fields. queryAdministrativeRelationByDutyRoleIds instead loads full objects
 * through loadDynamicObjectArray. The time-range query groups its rows into a map keyed by
 * subordinate role, and two queries sort by bsed ascending.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.utils.model.ReportHisLoopCheckEntity;

/**
 * 汇报关系查询仓储（hbpm_reportingrelation：role 下级岗位，parent 上级岗位，reportingtype 汇报类型）
 */
public class ReportingrelationQueryRepository {

    private static final ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();

    /** 行政汇报类型 */
    private static final long ADMIN_REPORTING_TYPE = 1010L;

    /**
     * Field list shared by queryRelationhis and, with enable appended, by
     * queryRelationHisVersions; bsed and bsled bound each version's effective period.
     */
    private static final String RELATION_FIELDS = "id,boid,role,parent,reportingtype,bsed,bsled";

    /**
     * Bound to hbpm_reportingrelation and reused by every query of the shared instance.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");

    public static ReportingrelationQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Combines the current filter on role with the enable filter. Arrays.asList wraps the array as
     * a fixed-size list, so add or remove on the result throws.
     */
    public List<DynamicObject> queryReportRelationPartialInfo(Collection<Long> roleBoids) {
        DynamicObject[] relations = helper.queryOriginalArray("id,role,parent,reportingtype",
                PositionQueryRepository.and(PositionQueryRepository.current("role", roleBoids),
                    HisFieldNameConstants.Q_FILTER_ENABLE));
        return Arrays.asList(relations);
    }

    /**
     * 时间段内生效的启用汇报关系，key：下级岗位 boid
     */
    public Map<Long, List<ReportHisLoopCheckEntity>> queryPosHisEnableAdminRelByTimeRange(Date start, Date end,
                                                                                          List<String> reportingTypeIds) {
        // Reporting type ids arrive as strings and are parsed here, so a non-numeric entry throws
        // NumberFormatException before any query runs.
        List<Long> typeIds = reportingTypeIds.stream().map(Long::valueOf).collect(Collectors.toList());
        // Overlap test on day-truncated dates: a version counts when it starts on or before end
        // and ends on or after start. For a range from day 10 to day 20, a version from day 1 to
        // day 15 matches, but one ending on day 9 does not.
        DynamicObject[] relations = helper.queryOriginalArray("role,parent,reportingtype,bsed,bsled",
                PositionQueryRepository.and(PositionQueryRepository.versions("reportingtype", typeIds),
                    HisFieldNameConstants.Q_FILTER_ENABLE, new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(end)),
                    new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(start))), "bsed asc");
        // Rows arrive sorted by bsed ascending, so LinkedHashMap orders roles by their earliest
        // matching version and each list stays in bsed order.
        Map<Long, List<ReportHisLoopCheckEntity>> result = new LinkedHashMap<>(relations.length);
        for (DynamicObject relation : relations) {
            ReportHisLoopCheckEntity entity = new ReportHisLoopCheckEntity(relation.getLong("role"),
                    relation.getLong("parent"), relation.getString("reportingtype"), relation.getDate("bsed"),
                    relation.getDate("bsled"));
            // A role with several overlapping versions gets one list element per version.
            result.computeIfAbsent(entity.getRole(), key -> new ArrayList<>()).add(entity);
        }
        return result;
    }

    /**
     * Uses the local versionAt, so only enabled versions in effect on date are returned. The date
     * is not defaulted when null.
     */
    public DynamicObject[] queryRelationhis(List<Long> roleBoids, Date date) {
        return helper.queryOriginalArray(RELATION_FIELDS, versionAt("role", roleBoids, date));
    }

    /**
     * Matches on parent rather than role, so it returns the subordinate rows under the given
     * superiors for a single reporting type.
     */
    public DynamicObject[] queryChildWorkRole(List<Long> parentRoleBoids, Date date, Long reportingTypeId) {
        return helper.queryOriginalArray("role,parent", PositionQueryRepository.and(
                versionAt("parent", parentRoleBoids, date), new QFilter("reportingtype", "=", reportingTypeId)));
    }

    /**
     * 岗位当前的行政汇报关系（完整对象，可修改保存）
     */
    public DynamicObject[] queryAdministrativeRelationByDutyRoleIds(List<Long> dutyRoleBoids) {
        // The reporting type is fixed to ADMIN_REPORTING_TYPE whatever the caller passes.
        return helper.loadDynamicObjectArray(PositionQueryRepository.and(
                PositionQueryRepository.current("role", dutyRoleBoids),
                new QFilter("reportingtype", "=", ADMIN_REPORTING_TYPE)));
    }

    /**
     * 岗位行政汇报关系的所有历史版本，按生效日期升序
     */
    public DynamicObject[] queryRelationHisVersions(List<Long> workRoleIds) {
        // No enable filter is added here, so enable is selected for the caller to inspect on each
        // version.
        return helper.queryOriginalArray(RELATION_FIELDS + ",enable", PositionQueryRepository.and(
                PositionQueryRepository.versions("role", workRoleIds),
                new QFilter("reportingtype", "=", ADMIN_REPORTING_TYPE)), "bsed asc");
    }

    /** 某日生效的启用版本 */
    private static QFilter[] versionAt(String field, Collection<Long> values, Date date) {
        // Appends Q_FILTER_ENABLE to the versionAt filters, so every caller of this helper sees
        // only enabled rows; the date is passed through unchanged.
        return PositionQueryRepository.and(PositionQueryRepository.versionAt(field, values, date),
                HisFieldNameConstants.Q_FILTER_ENABLE);
    }
}
