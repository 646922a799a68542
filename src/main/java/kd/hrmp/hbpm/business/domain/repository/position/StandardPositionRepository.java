/*
 * Queries standard positions in hbpm_stposition either as flat rows (queryOriginalArray, listed
 * fields only) or as full objects (loadDynamicObjectArray). Lookups go by boid, version id, number
 * or job. Filters come from PositionQueryRepository's current, versions and versionAt builders,
 * and the private versionAt substitutes today when no date is given. Dark standard positions are
 * told apart by createmode equal to DARK_CREATE_MODE: one job query selects them and another
 * excludes them. The private constructor and getInstance keep one shared instance.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 标准岗位（hbpm_stposition，历史模型）查询仓库
 */
public class StandardPositionRepository {

    private static final StandardPositionRepository INSTANCE = new StandardPositionRepository();

    /** 暗岗的创建方式 */
    private static final String DARK_CREATE_MODE = "3";

    /**
     * Bound to hbpm_stposition and shared by all queries.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_stposition");

    private StandardPositionRepository() {
    }

    public static StandardPositionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 标准岗位在某日生效的版本的职级、职等范围
     */
    public DynamicObject[] queryHisVersionJobLevelAndJobGrade(List<Long> boids, Date bsed) {
        // Selecting lowjoblevel.id and the similar fields returns only the referenced ids, not the
        // referenced objects. A null bsed means today.
        return helper.queryOriginalArray("id,boid,datastatus,lowjoblevel.id,highjoblevel.id,lowjobgrade.id,highjobgrade.id",
                versionAt("boid", boids, bsed));
    }

    /**
     * 由这些职位生成的暗标准岗位（当前数据，完整对象）
     */
    public DynamicObject[] queryAllDarkStandardPositionByJobIds(List<Long> jobIds) {
        // StandardPositionCommonService.batchHisVersionChange keys these results by job and saves
        // them as new versions.
        return helper.loadDynamicObjectArray(PositionQueryRepository.and(PositionQueryRepository.current("job", jobIds),
                new QFilter("createmode", "=", DARK_CREATE_MODE)));
    }

    /**
     * 标准岗位当前数据的职级、职等（完整对象）
     */
    public DynamicObject[] queryStdPositionJobLevelAndJobGrade(List<Long> stdPositionIds) {
        // Matches on id under the current filter and loads full objects, so every field comes
        // back, not only the level and grade.
        return helper.loadDynamicObjectArray(PositionQueryRepository.current("id", stdPositionIds));
    }

    /**
     * 按id（当前数据的id即boid，或版本id）查询标准岗位，完整对象（含适用组织分录）
     */
    public DynamicObject[] querySPHis(List<Long> ids) {
        // No version or current filter is applied, so an id can match either a current row or a
        // history version. queryStdPositionById and querySPHisById both delegate here.
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 标准岗位（boid）在某日生效的版本，日期为空时取今天
     */
    public DynamicObject[] querySPHis(List<Long> ids, Date date) {
        // Overload matching on boid; a null date resolves to today through versionAt.
        return helper.loadDynamicObjectArray(versionAt("boid", ids, date));
    }

    /**
     * 标准岗位的全部版本（不含当前数据与废弃版本），按生效日期、id倒序
     */
    public DynamicObject[] queryHisByBoids(List<Long> boids) {
        // Sorted newest first, with id descending breaking ties between versions that start on the
        // same day.
        return helper.loadDynamicObjectArray(PositionQueryRepository.versions("boid", boids), "bsed desc,id desc");
    }

    /**
     * 按编码查询某日生效的版本
     */
    public DynamicObject[] queryStdPositionByNumber(List<String> numbers, Date date) {
        // Version lookup keyed by number instead of boid; a null date means today.
        return helper.queryOriginalArray("id,boid,number,name,enable,datastatus",
                versionAt("number", numbers, date));
    }

    /**
     * 按编码查询各标准岗位的首次生效日期（每个boid一行）
     */
    public DynamicObject[] queryStdPositionFirstBsedByNumbers(List<String> numbers) {
        // Reads firstbsed from the rows the current filter matches by number.
        return helper.queryOriginalArray("boid,firstbsed", PositionQueryRepository.current("number", numbers));
    }

    /**
     * 这些职位下的非暗标准岗位（当前数据）
     */
    public DynamicObject[] queryAllUnDarkStandardPositionByJobIds(List<Long> jobIds) {
        // The != condition is the complement of queryAllDarkStandardPositionByJobIds, and job.id
        // returns only the job reference's id.
        return helper.queryOriginalArray("id,boid,number,name,enable,datastatus,job.id", PositionQueryRepository.and(
                PositionQueryRepository.current("job", jobIds), new QFilter("createmode", "!=", DARK_CREATE_MODE)));
    }

    /**
     * 按版本id查询标准岗位（完整对象）
     */
    public DynamicObject[] queryStdPositionById(List<Long> versionIds) {
        // Delegates to querySPHis(List), whose plain id filter can also match current rows.
        return querySPHis(versionIds);
    }

    /**
     * 按编码查询当前数据
     */
    public DynamicObject[] queryCurrentStdPositionByNumbers(String selectFields, List<String> numbers) {
        // Caller supplies the select list as one comma-separated string.
        return helper.queryOriginalArray(selectFields, PositionQueryRepository.current("number", numbers));
    }

    /**
     * 按基础资料权限过滤条件查询当前数据的id
     */
    public DynamicObject[] getStdPosIdByPermFilter(QFilter permFilter) {
        // The caller's permission filter is combined with FILTER_IS_CURRENT_VERSION, and only id
        // is selected.
        return helper.queryOriginalArray("id", new QFilter[]{permFilter, HisFieldNameConstants.FILTER_IS_CURRENT_VERSION});
    }

    /**
     * 按版本id查询标准岗位
     */
    public DynamicObject[] querySPHisById(List<Long> ids) {
        // Same query as querySPHis(List) under another name.
        return querySPHis(ids);
    }

    /** 某日生效的版本，日期为空时取今天 */
    private static QFilter[] versionAt(String field, List<?> values, Date date) {
        // A null date becomes HRDateTimeUtils.getNowDate(), so querySPHis(ids, null) and the other
        // dated queries resolve to the version effective today.
        return PositionQueryRepository.versionAt(field, values, date == null ? HRDateTimeUtils.getNowDate() : date);
    }
}
