/*
 * Query layer over position records in hbpm_positionhr. Most methods pair a select list with a
 * filter array built by the static helpers at the bottom. current matches rows with
 * iscurrentversion "1". versions matches history rows that pass the shared data-status filter.
 * versionAt narrows versions to those whose bsed to bsled range contains the truncated date. and
 * joins extra filters onto such arrays. queryOriginalArray returns only the listed fields, while
 * loadDynamicObjectArray returns full objects. A few methods filter on id alone and so match any
 * row.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 职位查询仓储（hbpm_positionhr）
 */
public class PositionQueryRepository {

    /**
     * Callers reach the repository through getInstance, which returns this shared instance.
     */
    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    /** 职位对外查询的字段，也是 buildMap 结果的键 */
    private static final String POSITION_FIELDS = "id,boid,number,name,enable,isleader,createmode,org,adminorg,parent,"
            + "workrole,positiontype,job,bsed,bsled";

    /**
     * These dotted paths select the ids of the referenced level and grade records. Their two users
     * prefix them with "id," or "id,datastatus,".
     */
    private static final String JOB_LEVEL_GRADE_FIELDS = "boid,lowjoblevel.id,highjoblevel.id,lowjobgrade.id,highjobgrade.id";

    /**
     * Every query in this class reads through this single helper bound to the position entity.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The ids given here must be ids of current rows, because the current filter is applied.
     */
    public DynamicObject[] queryPositionInfo(List<Long> positionIds) {
        return helper.queryOriginalArray(POSITION_FIELDS, current("id", positionIds));
    }

    /**
     * 职位的职级职等方案与范围，字段见 JobLevelAndJobGradeUtil
     */
    public DynamicObject[] queryPositionJobLevelAndJobGrade(List<Long> positionIds) {
        // Scheme and range fields are read from current rows only.
        return helper.queryOriginalArray("id,joblevelscm,jobgradescm,lowjoblevel,highjoblevel,lowjobgrade,highjobgrade",
                current("id", positionIds));
    }

    /**
     * A row must be current, a leader and enabled to match.
     */
    public DynamicObject[] queryOrgLeaderPosition(List<Long> orgIds) {
        return helper.queryOriginalArray(POSITION_FIELDS, and(current("adminorg", orgIds),
                new QFilter("isleader", "=", "1"), new QFilter("enable", "=", "1")));
    }

    /**
     * This is the dated form of queryOrgLeaderPosition. isleader and enable are checked on the
     * version in effect at the date.
     */
    public DynamicObject[] queryOrgLeaderPositionHis(List<Long> orgIds, Date date) {
        return helper.queryOriginalArray(POSITION_FIELDS, and(versionAt("adminorg", orgIds, date),
                new QFilter("isleader", "=", "1"), new QFilter("enable", "=", "1")));
    }

    public DynamicObject[] queryPositionExist(List<Long> positionBoids) {
        // Only boid is read. Any input boid missing from the result has no current row.
        return helper.queryOriginalArray("boid", current("boid", positionBoids));
    }

    public DynamicObject[] queryPositionHisInfo(List<Long> positionBoids, Date date) {
        // The job sequence, family and class are read through the job reference on each version.
        return helper.queryOriginalArray(POSITION_FIELDS + ",job.jobseq,job.jobfamily,job.jobclass",
                versionAt("boid", positionBoids, date));
    }

    public DynamicObject[] queryPositionHisId(List<Long> positionBoids, Date date) {
        return helper.queryOriginalArray("id,boid", versionAt("boid", positionBoids, date));
    }

    /**
     * 职位的全部历史版本（完整对象），按生效日期升序
     */
    public DynamicObject[] queryPositionHisId(List<Long> positionBoids) {
        // Sorting is by bsed alone, so versions of different positions are interleaved, not
        // grouped by boid.
        return helper.loadDynamicObjectArray(versions("boid", positionBoids), "bsed asc");
    }

    /**
     * 行政组织下的职位（不含暗职位）
     */
    public DynamicObject[] queryPositionByOrgIds(List<Long> orgIds) {
        // createmode "3" marks dark positions, as the dark-position queries below show, so those
        // rows are excluded.
        return helper.queryOriginalArray(POSITION_FIELDS, and(current("adminorg", orgIds),
                new QFilter("createmode", "!=", "3")));
    }

    public DynamicObject[] queryPositionHisByOrgIds(List<Long> orgIds, Date date) {
        return helper.queryOriginalArray(POSITION_FIELDS, and(versionAt("adminorg", orgIds, date),
                new QFilter("createmode", "!=", "3")));
    }

    public DynamicObject[] queryPositionHisByNumbers(List<String> numbers, Date date) {
        // Matching is on number against the versions in effect at the date.
        return helper.queryOriginalArray("id,boid,number,name,enable", versionAt("number", numbers, date));
    }

    public DynamicObject[] queryPositionFirstBsedHisByNumbers(List<String> numbers) {
        // firstbsed is read from the current row of each number.
        return helper.queryOriginalArray("boid,firstbsed", current("number", numbers));
    }

    /**
     * 时间段 [startDate, endDate] 内生效过的版本
     */
    public DynamicObject[] queryPositionHisVersion(List<Long> boids, Date startDate, Date endDate) {
        // A version matches if its range overlaps the inclusive range. For example, with a range
        // of day 1 to day 5, a version from day 3 to day 9 matches because day 3 is not after day
        // 5 and day 9 is not before day 1.
        return helper.queryOriginalArray("id,boid,number,name,enable,bsed,bsled", and(versions("boid", boids),
                new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(endDate)),
                new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(startDate))), "boid asc,bsed asc");
    }

    public DynamicObject[] queryPositionsById(List<Long> versionIds) {
        // There is no version flag, so version ids and current-row ids both match.
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", versionIds)});
    }

    public DynamicObject[] queryPositionHisInfos(List<Long> positionBoids, Date date) {
        return helper.loadDynamicObjectArray(versionAt("boid", positionBoids, date));
    }

    public DynamicObject[] queryPositionHisInfoByWorkRole(List<Long> workRoleBoids, Date date) {
        return helper.queryOriginalArray("id,boid,workrole", versionAt("workrole", workRoleBoids, date));
    }

    /**
     * 在 bsed 生效的版本（含未提交的版本，datastatus 为 "0"）
     */
    public DynamicObject[] queryHisVersionJobLevelAndJobGrade(List<Long> positionBoids, Date bsed) {
        // This filter is built by hand, not with versionAt. It skips the shared data-status filter
        // and lists the accepted statuses itself, including "0".
        Date date = HRDateTimeUtils.truncateDate(bsed);
        return helper.queryOriginalArray("id,datastatus," + JOB_LEVEL_GRADE_FIELDS, new QFilter[]{
                new QFilter("boid", "in", positionBoids), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{"0", "-1", "1", "2"}),
                new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)});
    }

    public DynamicObject[] queryCurrentVersionJobLevelAndJobGrade(List<Long> positionBoids) {
        return helper.queryOriginalArray("id," + JOB_LEVEL_GRADE_FIELDS, current("boid", positionBoids));
    }

    public DynamicObject[] queryPositionFileds(String selectFields, List<Long> positionIds) {
        // Spaces are stripped from the select list, so "id, name" becomes "id,name".
        return helper.queryOriginalArray(selectFields.replace(" ", ""), current("id", positionIds));
    }

    public DynamicObject[] queryPositionByWorkRole(List<Long> workRoleIds, boolean containsDarkpos) {
        QFilter[] filters = current("workrole", workRoleIds);
        // With containsDarkpos false, createmode "3" rows are dropped, as in
        // queryPositionByOrgIds.
        if (!containsDarkpos) {
            filters = and(filters, new QFilter("createmode", "!=", "3"));
        }
        return helper.queryOriginalArray("id,boid,workrole,parent,number,name", filters);
    }

    public DynamicObject[] queryPositionInfoById(List<Long> positionIds) {
        // Unlike queryPositionInfo, this has no current filter, so both history and current ids
        // match.
        return helper.queryOriginalArray(POSITION_FIELDS, new QFilter[]{new QFilter("id", "in", positionIds)});
    }

    public DynamicObject[] queryDarkPositionById(List<Long> ids) {
        // Full objects are loaded, limited to current dark rows.
        return helper.loadDynamicObjectArray(and(current("id", ids), new QFilter("createmode", "=", "3")));
    }

    public DynamicObject[] queryEnableDarkPosByBoid(List<Long> boids) {
        // Only dark positions that are both current and enabled contribute their boid.
        return helper.queryOriginalArray("boid", and(current("boid", boids), new QFilter("createmode", "=", "3"),
                new QFilter("enable", "=", "1")));
    }

    /**
     * 暗职位的所有历史版本（含已废弃），首个版本在前
     */
    public DynamicObject[] queryDarkPosFirstVersionByBoid(List<Long> boids) {
        // Without the shared data-status filter, history rows in any status are returned. A single
        // boid's first version comes first, but several boids are interleaved by bsed.
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boids),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("createmode", "=", "3")}, "bsed asc");
    }

    /**
     * 职位的全部数据：当前行与所有历史版本
     */
    public DynamicObject[] queryAllHisData(List<Long> boids) {
        // With no version flag, the current row and every history row of each boid are returned.
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boids)});
    }

    public DynamicObject[] queryFieldPositionsByIds(List<Long> versionIds) {
        // workrole.id reads the referenced work role's id. The bare id filter accepts any row.
        return helper.queryOriginalArray("id,boid,number,name,enable,isleader,adminorg,parent,workrole.id,job,"
                + "datastatus,bsed,bsled", new QFilter[]{new QFilter("id", "in", versionIds)});
    }

    /** 当前数据 */
    public static QFilter[] current(String field, Collection<?> values) {
        // Used for current rows throughout this class and also public for outside callers.
        return new QFilter[]{new QFilter(field, "in", values), new QFilter("iscurrentversion", "=", "1")};
    }

    /** 全部版本（不含当前数据） */
    static QFilter[] versions(String field, Collection<?> values) {
        // Besides excluding the current row, this adds the shared history data-status filter.
        return new QFilter[]{new QFilter(field, "in", values), new QFilter("iscurrentversion", "=", "0"),
                HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS};
    }

    /** 某日生效（已生效、待生效或已失效）的版本 */
    public static QFilter[] versionAt(String field, Collection<?> values, Date date) {
        // The date is truncated before comparing, and both bounds are inclusive. For example, a
        // version from day 3 to day 7 matches dates on day 3 and on day 7.
        Date day = HRDateTimeUtils.truncateDate(date);
        return and(versions(field, values), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day));
    }

    public static QFilter[] and(QFilter[] filters, QFilter... more) {
        // A new array is built, so the inputs are left unchanged. For example, 3 base filters and
        // 2 extra give 5, with the base filters first.
        QFilter[] all = new QFilter[filters.length + more.length];
        System.arraycopy(filters, 0, all, 0, filters.length);
        System.arraycopy(more, 0, all, filters.length, more.length);
        return all;
    }
}
