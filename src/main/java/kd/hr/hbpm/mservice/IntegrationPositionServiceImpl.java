/*
 * Takes batches of position records from integration callers and either creates new positions or
 * changes existing ones. Each record is validated first, and its error messages are collected per
 * position number. Valid records are copied into hbpm_position_api objects and given system fields
 * and resolved job level and grade schemes. They are then submitted in one call to the "save_api"
 * or "change_api" operation. The change path also overwrites locked fields with stored values and
 * drops records a diff reports as unchanged. The idNumberMap field is filled just before the
 * operation runs, so operation errors can be reported under position numbers.
 */
package kd.hr.hbpm.mservice;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.application.impl.common.CompareDiffController;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbpm.mservice.api.IIntegrationPositionService;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionJobRangeServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.model.DyMapModel;
import kd.hrmp.hbpm.common.util.Map2Dy;

public class IntegrationPositionServiceImpl implements IIntegrationPositionService {

    private static final Log logger = LogFactory.getLog(IntegrationPositionServiceImpl.class);
    /**
     * Type tags passed to addSystemField; only ADD_POSITION makes it also fill defaults on the
     * parent position.
     */
    private static final String ADD_POSITION = "addPosition";
    private static final String CHANGE_POSITION = "changePosition";
    /**
     * Filled by initIdNumberMap from the array about to be submitted and read by getPositionNumber
     * when buildResult turns operation errors into per-number messages. Each call replaces it, so
     * it only describes the latest batch.
     */
    private Map<Long, String> idNumberMap;
    /**
     * In the change flow, each of these fields on the incoming record is overwritten with the
     * stored current-version value before submission. A change request therefore cannot alter
     * them; for example, a new adminorg value is replaced by the stored one.
     */
    private static final Set<String> FORBID_CHANGE_FIELDS = new HashSet<>(Arrays.asList("boid", "adminorg", "workrole", "org",
            "establishmentdate", "initdatasource", "initstatus", "initbatch", "tobedisable", "creator", "createtime", "firstbsed"));
    /**
     * Passed to the diff comparison in removeNoChangeData, so differences only in these system,
     * version and audit fields do not count as a change.
     */
    private static final Set<String> IGNORE_FIELDS = new HashSet<>(Arrays.asList("issyspreset", "disabler", "disabledate", "initdatasource",
            "initstatus", "initbatch", "iscurrentversion", "datastatus", "sourcevid", "firstbsed", "changebsed", "bred", "brled",
            "brfd", "ismodify", "bsed", "bsled", "changedescription", "hisversion", "creator", "modifier", "createtime", "modifytime", "masterid"));

    /**
     * Converts raw maps into hbpm_position_api objects and then runs the normal save path on them.
     */
    @Override
    public Map<String, Object> savePositionTest(List<Map<String, Object>> data) {
        List<DynamicObject> list = convertToDynList("hbpm_position_api", data);
        return savePosition(new ArrayList<>(list));
    }

    /**
     * Same conversion as savePositionTest, then the normal change path.
     */
    @Override
    public Map<String, Object> changePositionTest(List<Map<String, Object>> data) {
        List<DynamicObject> list = convertToDynList("hbpm_position_api", data);
        return changePosition(new ArrayList<>(list));
    }

    /**
     * Map2Dy builds one dynamic object of the named entity per input map, driven by the model's
     * data and metadata name.
     */
    private List<DynamicObject> convertToDynList(String entityName, List<Map<String, Object>> data) {
        Map2Dy map2Dy = new Map2Dy();
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata(entityName);
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions) {
        logger.info("Integration save position params is {}", positions);
        // Batches over 500 are rejected before any validation or id generation, and no per-record
        // errors are returned; exactly 500 is still accepted.
        if (positions.size() > 500) {
            return buildErrorResult("The data volume cannot exceed 500");
        }
        // 校验数据
        List<DynamicObject> positionApis = new ArrayList<>(positions.size());
        // Keyed by position number, each value lists that position's messages; validation errors
        // and later operation errors share this map.
        Map<String, List<String>> errorInfoMap = new HashMap<>();
        Set<Long> jobScmIds = new HashSet<>(16);
        Set<Long> jobIds = new HashSet<>(16);
        Set<Long> jobFamilyIds = new HashSet<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_position_api");
        // One id is generated per input up front, so index idx pairs each position with its own
        // spare id.
        long[] ids = ORM.create().genLongIds("hbpm_position_api", positions.size());
        List<Long> parentIds = new ArrayList<>(positions.size());
        List<Long> positionIds = new ArrayList<>(positions.size());
        for (int idx = 0; idx < positions.size(); idx++) {
            // An id the caller supplied is kept; only records whose id is 0 get a generated one.
            if (positions.get(idx).getLong("id") == 0) {
                positions.get(idx).set("id", ids[idx]);
            }
            // Collects job scheme, job and job family ids across the batch, so the range helper
            // can load them once instead of per record.
            handleJobInfo(positions.get(idx), jobScmIds, jobIds, jobFamilyIds);
            DynamicObject parent = positions.get(idx).getDynamicObject("parent");
            if (parent != null) {
                parentIds.add(parent.getLong("id"));
            }
            // Holds every final id in the batch, so a position may name as its parent another
            // position being created in the same call.
            positionIds.add(positions.get(idx).getLong("id"));
        }
        // All referenced parents are loaded in a single query; any id missing from the result is
        // treated as not existing in the database.
        DynamicObject[] parentFromDBs = PositionQueryRepository.getInstance().queryPositionInfo(parentIds);
        Set<Long> parentFromDBIds = Arrays.stream(parentFromDBs).map(parent -> parent.getLong("id")).collect(Collectors.toSet());
        PositionJobRangeServiceHelper positionJobRangeServiceHelper = initPositionJobRangeServiceHelper(jobScmIds, jobIds, jobFamilyIds);
        for (DynamicObject position : positions) {
            List<String> errorMsg = new ArrayList<>(10);
            // A null posMap selects the add-mode checks in checkPosition, which require adminorg,
            // establishmentdate, positiontype and isleader.
            String paramsError = checkPosition(position, null);
            if (!StringUtils.isEmpty(paramsError)) {
                errorMsg.add(paramsError);
            }
            DynamicObject parent = position.getDynamicObject("parent");
            // A parent passes if it is stored or is another record in this batch. For example,
            // with A (parent B) and B (parent 99) in one call, where 99 is not stored, B fails
            // here but A still passes, because B's id was in positionIds when A was checked.
            if (parent != null && !parentFromDBIds.contains(parent.getLong("id")) && !positionIds.contains(parent.getLong("id"))) {
                errorMsg.add(ResManager.loadKDString("上级岗位不存在。", "IntegrationPositionServiceImpl_10", "hrmp-hbpm-mservice",
                        new Object[0]));
                // Dropping the failed record's id means positions later in the list that name it
                // as parent also fail. Earlier ones have already passed, so list order matters.
                // Only a parent error removes the id; other errors leave it in place.
                positionIds.remove(position.getLong("id"));
            }
            // Besides returning errors, this sets the resolved low and high level and grade
            // objects onto the position, and the copy below carries them over.
            List<String> levelGradeErrors = checkAndTransLevelGradeTextAdd(positionJobRangeServiceHelper, position);
            if (!levelGradeErrors.isEmpty()) {
                errorMsg.addAll(levelGradeErrors);
            }
            if (errorMsg.isEmpty()) {
                // A valid record is copied into a fresh hbpm_position_api object. The id is set
                // again after the copy so the submitted object keeps the same id, and fixed
                // changetype, initstatus and initdatasource values are stamped on.
                DynamicObject positionApi = new DynamicObject(dataEntityType);
                HRDynamicObjectUtils.copy(position, positionApi);
                positionApi.set("id", position.getLong("id"));
                positionApi.set("changetype", 1010L);
                positionApi.set("initstatus", "2");
                positionApi.set("initdatasource", "2");
                addSystemField(positionApi, ADD_POSITION);
                positionApis.add(positionApi);
            } else {
                // A record with any error is left out of the submission, and all its messages go
                // under its number.
                addErrorMsgListToMap(errorInfoMap, position, errorMsg);
            }
        }

        if (positionApis.size() > 0) {
            DynamicObject[] positionArrays = positionApis.toArray(new DynamicObject[0]);
            // initIdNumberMap must run before buildResult, because buildResult maps the
            // operation's primary keys back to numbers through idNumberMap.
            initIdNumberMap(positionArrays);
            changeJobLevelAndGradeScm(positionArrays);
            // The operation's own validation errors are merged into errorInfoMap by buildResult.
            // The result reports success only when neither validation nor the operation produced
            // any message.
            OperationResult opResult = callOp("save_api", positionArrays);
            logger.info("Integration save position callop errorInfoMap is {}", errorInfoMap);
            return buildResult(opResult, errorInfoMap);
        } else {
            logger.info("Integration save position errorInfoMap is {}", errorInfoMap);
            // Reached when no record passed validation. For an empty input list the map is also
            // empty, so buildResult returns the success result even though nothing was saved.
            return buildResult("fail", errorInfoMap);
        }
    }

    @Override
    public Map<String, Object> changePosition(List<DynamicObject> positions) {
        logger.info("Integration change position params is {}", positions);
        if (positions.size() > 500) {
            return buildErrorResult("The data volume cannot exceed 500");
        }
        // 校验数据
        Map<String, List<String>> errorInfoMap = new HashMap<>(positions.size());
        // Validates each record against its stored current version and returns only the records
        // that passed, with locked fields already reset.
        List<DynamicObject> changePositions = buildPositions(positions, errorInfoMap);
        // 提交前对比差异，相同的不提交
        removeNoChangeData(changePositions);
        // Copies the remaining records into hbpm_position_api objects with system fields; an empty
        // result leads to the "fail" branch below.
        List<DynamicObject> positionInits = buildPositionInits(changePositions);
        if (positionInits.size() > 0) {
            DynamicObject[] positionArrays = positionInits.toArray(new DynamicObject[0]);
            initIdNumberMap(positionArrays);
            changeJobLevelAndGradeScm(positionArrays);
            OperationResult opResult = callOp("change_api", positionArrays);
            logger.info("Integration change position callop errorInfoMap is {}", errorInfoMap);
            return buildResult(opResult, errorInfoMap);
        } else {
            logger.info("Integration change position errorInfoMap is {}", errorInfoMap);
            return buildResult("fail", errorInfoMap);
        }
    }

    /**
     * Rebuilt from the exact array passed to the operation, mapping each id to its number.
     */
    private void initIdNumberMap(DynamicObject[] positions) {
        idNumberMap = new HashMap<>(positions.length);
        for (DynamicObject position : positions) {
            idNumberMap.put(position.getLong("id"), position.getString("number"));
        }
    }

    /**
     * Works in two passes. The first collects the non-zero level and grade scheme ids, so each
     * scheme entity is queried once. The second replaces each reference with the loaded object.
     * For example, joblevelscm.id 7 is swapped for the hbjm_joblevelscmhr row with id 7. If no row
     * 7 exists, the map lookup gives null and the reference is set to null. A zero id leaves the
     * field untouched.
     */
    private void changeJobLevelAndGradeScm(DynamicObject[] positions) {
        if (PositionUtils.isArrayEmpty(positions)) {
            return;
        }
        List<Long> jobLevelScmIds = new ArrayList<>();
        List<Long> jobGradeScmIds = new ArrayList<>();
        for (DynamicObject position : positions) {
            long jobLevelScmId = position.getLong("joblevelscm.id");
            long jobGradeScmId = position.getLong("jobgradescm.id");
            if (jobLevelScmId != 0L) {
                jobLevelScmIds.add(jobLevelScmId);
            }
            if (jobGradeScmId != 0L) {
                jobGradeScmIds.add(jobGradeScmId);
            }
        }
        Map<Long, DynamicObject> jobLevelScmMap = queryJobLevelOrGradeScm(jobLevelScmIds, "hbjm_joblevelscmhr");
        Map<Long, DynamicObject> jobGradeScmMap = queryJobLevelOrGradeScm(jobGradeScmIds, "hbjm_jobgradescmhr");
        for (DynamicObject position : positions) {
            long jobLevelScmId = position.getLong("joblevelscm.id");
            long jobGradeScmId = position.getLong("jobgradescm.id");
            if (jobLevelScmId != 0L) {
                position.set("joblevelscm", jobLevelScmMap.get(jobLevelScmId));
            }
            if (jobGradeScmId != 0L) {
                position.set("jobgradescm", jobGradeScmMap.get(jobGradeScmId));
            }
        }
    }

    /**
     * Returns null when the id is not among the submitted positions.
     */
    private String getPositionNumber(Long positionId) {
        return idNumberMap.get(positionId);
    }

    /**
     * @param position 对接入参
     * @param posMap   从数据库查询出的值
     * @return 非空参数、必录字段、存在性、正确性校验
     */
    private String checkPosition(DynamicObject position, Map<Long, DynamicObject> posMap) {
        // Messages are appended to one string with no separator; an empty string means the record
        // passed. A null posMap means add mode, and a non-null posMap means change mode.
        StringBuilder errorMsg = new StringBuilder();
        // In change mode the id is also looked up in posMap below, so a zero id normally produces
        // both this message and the "not found" one.
        if (position.getLong("id") == 0L) {
            errorMsg.append(ResManager.loadKDString("岗位ID不能为空。", "IntegrationPositionServiceImpl_1",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        if (position.get("bsed") == null) {
            errorMsg.append(ResManager.loadKDString("请按要求填写“生效日期”。", "IntegrationPositionServiceImpl_3",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        if (position.get("enable") == null) {
            errorMsg.append(ResManager.loadKDString("请按要求填写“使用状态”。", "IntegrationPositionServiceImpl_8",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        // Change mode only: the record must exist among the loaded current versions, which
        // getPositionById keys by each loaded record's own id.
        if (posMap != null && posMap.get(position.getLong("id")) == null) {
            errorMsg.append(ResManager.loadKDString("数据不存在或已禁用。", "IntegrationPositionServiceImpl_9",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        // Add-mode-only requirements; change mode skips them because these values come from the
        // stored record or are locked.
        if (posMap == null && position.get("adminorg") == null) {
            errorMsg.append(ResManager.loadKDString("请按要求填写“行政组织”。", "IntegrationPositionServiceImpl_2",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        if (posMap == null && position.get("establishmentdate") == null) {
            errorMsg.append(ResManager.loadKDString("请按要求填写“设立日期”。", "IntegrationPositionServiceImpl_4",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        if (posMap == null && position.get("positiontype") == null) {
            errorMsg.append(ResManager.loadKDString("请按要求填写“岗位类型”。", "IntegrationPositionServiceImpl_5",
                    "hrmp-hbpm-mservice", new Object[0]));
        }
        if (posMap == null && position.get("isleader") == null) {
            errorMsg.append(ResManager.loadKDString("请按要求填写“是否主负责岗”。", "IntegrationPositionServiceImpl_6",
                    "hrmp-hbpm-mservice", new Object[0]));
        }

        return errorMsg.toString();
    }

    /**
     * 补充组织、设立日期、上级岗位设立日期及首次生效日期、敏感标识和职级职等方案字段
     */
    private void addSystemField(DynamicObject position, String type) {
        // The org is always derived from the admin org's own org, whatever the caller sent.
        position.set("org", position.get("adminorg.org"));
        // An absent establishment date defaults to the effective date. For example, bsed
        // 2024-03-01 with no establishmentdate gives an establishmentdate of 2024-03-01.
        if (position.getDate("establishmentdate") == null) {
            position.set("establishmentdate", position.getDate("bsed"));
        }
        DynamicObject parent = position.getDynamicObject("parent");
        // Only in add mode does the referenced parent also get these defaults for
        // establishmentdate and firstbsed, taken from its own bsed.
        if (ADD_POSITION.equals(type) && parent != null) {
            if (parent.getDate("establishmentdate") == null) {
                parent.set("establishmentdate", parent.getDate("bsed"));
            }
            if (parent.getDate("firstbsed") == null) {
                parent.set("firstbsed", parent.getDate("bsed"));
            }
        }
        // A null sensitivity flag defaults to "0"; an explicit value is kept.
        if (position.getString("issensitive") == null) {
            position.set("issensitive", "0");
        }
        // Runs last, after buildLevelGradeRange has set the range objects during validation, so
        // the schemes can be inferred from them.
        fillJobLevelOrGradeScm(position);
    }

    private void fillJobLevelOrGradeScm(DynamicObject position) {
        // An explicit job scheme wins, and no level or grade scheme is inferred from the range
        // objects.
        DynamicObject jobScm = position.getDynamicObject("jobscm");
        if (!HRObjectUtils.isEmpty(jobScm)) {
            return;
        }
        DynamicObject highJobLevel = position.getDynamicObject("highjoblevel");
        DynamicObject lowJobLevel = position.getDynamicObject("lowjoblevel");
        DynamicObject highJobGrade = position.getDynamicObject("highjobgrade");
        DynamicObject lowJobGrade = position.getDynamicObject("lowjobgrade");
        // The level scheme is taken from the high level if present, otherwise from the low level.
        // For example, with only lowjoblevel set, joblevelscm becomes lowjoblevel's own
        // joblevelscm.
        if (!HRObjectUtils.isEmpty(highJobLevel) || !HRObjectUtils.isEmpty(lowJobLevel)) {
            DynamicObject jobLevelScm = null;
            if (!HRObjectUtils.isEmpty(highJobLevel)) {
                jobLevelScm = highJobLevel.getDynamicObject("joblevelscm");
            } else {
                jobLevelScm = lowJobLevel.getDynamicObject("joblevelscm");
            }
            position.set("joblevelscm", jobLevelScm);
        }
        // Same rule for grades, applied independently of levels, so a position can get a grade
        // scheme without a level scheme.
        if (!HRObjectUtils.isEmpty(highJobGrade) || !HRObjectUtils.isEmpty(lowJobGrade)) {
            DynamicObject jobGradeScm = null;
            if (!HRObjectUtils.isEmpty(highJobGrade)) {
                jobGradeScm = highJobGrade.getDynamicObject("jobgradescm");
            } else {
                jobGradeScm = lowJobGrade.getDynamicObject("jobgradescm");
            }
            position.set("jobgradescm", jobGradeScm);
        }
    }

    /**
     * Returns an empty map when there are no ids or nothing is loaded; duplicate ids keep the
     * first object.
     */
    private Map<Long, DynamicObject> queryJobLevelOrGradeScm(List<Long> ids, String entityNumber) {
        Map<Long, DynamicObject> jobLevelOrGradeScmMap = Maps.newHashMapWithExpectedSize(ids.size());
        if (CollectionUtils.isEmpty(ids)) {
            return jobLevelOrGradeScmMap;
        }
        HRBaseServiceHelper jobLevelScm = new HRBaseServiceHelper(entityNumber);
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] jobLevelOrGradeScm = jobLevelScm.loadDynamicObjectArray(new QFilter[]{idFilter});
        if (PositionUtils.isArrayEmpty(jobLevelOrGradeScm)) {
            return jobLevelOrGradeScmMap;
        }
        jobLevelOrGradeScmMap = Arrays.stream(jobLevelOrGradeScm).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy, (v1, v2) -> v1));
        return jobLevelOrGradeScmMap;
    }

    /**
     * 构建变更入参
     */
    private List<DynamicObject> buildPositions(List<DynamicObject> positions, Map<String, List<String>> errorInfoMap) {
        // Ids and job references are collected first, so stored records and job ranges are each
        // loaded in one batch.
        List<Long> posIds = new ArrayList<>(positions.size());
        Set<Long> jobScmIds = new HashSet<>();
        Set<Long> jobIds = new HashSet<>();
        Set<Long> jobFamilyIds = new HashSet<>();
        for (DynamicObject position : positions) {
            posIds.add(position.getLong("id"));
            handleJobInfo(position, jobScmIds, jobIds, jobFamilyIds);
        }
        // Loads the stored current versions for the whole batch once.
        Map<Long, DynamicObject> posMap = getPositionById(posIds);
        PositionJobRangeServiceHelper positionJobRangeServiceHelper = initPositionJobRangeServiceHelper(jobScmIds, jobIds, jobFamilyIds);
        List<DynamicObject> changePositions = new ArrayList<>(positions.size());
        for (DynamicObject position : positions) {
            List<String> errorMsg = new ArrayList<>(10);
            String paramsError = checkPosition(position, posMap);
            if (!StringUtils.isEmpty(paramsError)) {
                errorMsg.add(paramsError);
            }
            List<String> levelGradeErrors = checkAndTransLevelGradeTextChange(positionJobRangeServiceHelper, position);
            if (!levelGradeErrors.isEmpty()) {
                errorMsg.addAll(levelGradeErrors);
            }
            // 校验结果为空则处理
            if (errorMsg.isEmpty()) {
                // Not null here, since checkPosition would have reported a missing stored record
                // and the record would not reach this branch.
                DynamicObject positionById = posMap.get(position.getLong("id"));
                // 不允许变更字段set原始值
                for (String forbidField : FORBID_CHANGE_FIELDS) {
                    position.set(forbidField, positionById.get(forbidField));
                }
                changePositions.add(position);
            } else {
                addErrorMsgListToMap(errorInfoMap, position, errorMsg);
            }
        }
        return changePositions;
    }

    /**
     * Selects records whose boid is among the given ids and whose iscurrentversion is '1', keyed
     * by each loaded record's own id.
     */
    private Map<Long, DynamicObject> getPositionById(List<Long> posIds) {
        HRBaseServiceHelper positionhr = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter idFilter = new QFilter("boid", "in", posIds);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", '1');
        DynamicObject[] positionByIds = positionhr.loadDynamicObjectArray(new QFilter[]{idFilter, versionFilter});
        Map<Long, DynamicObject> posMap = new HashMap<>(positionByIds.length);
        for (DynamicObject positionById : positionByIds) {
            posMap.put(positionById.getLong("id"), positionById);
        }
        return posMap;
    }

    /**
     * 移除不变数据
     */
    private void removeNoChangeData(List<DynamicObject> changePositions) {
        // No diff call is made for an empty list.
        if (CollectionUtils.isEmpty(changePositions)) {
            return;
        }
        // 提交前对比差异，有相同的不提交
        CompareDiffApiInputParam param = new CompareDiffApiInputParam();
        param.setEntityNumber("hbpm_positionhr");
        param.setDynamicObjects(changePositions.toArray(new DynamicObject[0]));
        param.setIgnoreFields(IGNORE_FIELDS);
        // 执行差异判断，尽量不生成无用版本
        CompareDiffController diffController = new CompareDiffController();
        HrApiResponse<List<CompareDiffApiOutPutParam>> noChangeData = diffController.isNewData(param);
        // When the response reports success, nothing is removed. Otherwise, the original object of
        // each returned entry is removed from changePositions.
        if (noChangeData.isSuccess()) {
            return;
        }
        List<CompareDiffApiOutPutParam> diffApiOutPutParams = noChangeData.getData();
        if (diffApiOutPutParams == null || diffApiOutPutParams.size() == 0) {
            return;
        }
        List<DynamicObject> noChangePositions = new ArrayList<>(diffApiOutPutParams.size());
        for (CompareDiffApiOutPutParam diffApiOutPutParam : diffApiOutPutParams) {
            noChangePositions.add(diffApiOutPutParam.getDyOriginal());
        }
        changePositions.removeAll(noChangePositions);
    }

    /**
     * 构建变更初始值入参
     */
    private List<DynamicObject> buildPositionInits(List<DynamicObject> changePositions) {
        // Each remaining change is copied into a fresh hbpm_position_api object with its id
        // restored and initdatasource stamped; unlike the add path, changetype and initstatus are
        // not set here.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_position_api");
        List<DynamicObject> positionInits = new ArrayList<>(changePositions.size());
        for (DynamicObject position : changePositions) {
            DynamicObject positionInit = new DynamicObject(dataEntityType);
            HRDynamicObjectUtils.copy(position, positionInit);
            positionInit.set("id", position.getLong("id"));
            positionInit.set("initdatasource", "2");
            // CHANGE_POSITION leaves the parent position untouched.
            addSystemField(positionInit, CHANGE_POSITION);
            positionInits.add(positionInit);
        }
        return positionInits;
    }

    /**
     * 处理前传入的用于批量查询的参数
     */
    private void handleJobInfo(DynamicObject position, Set<Long> jobScmIds, Set<Long> jobIds, Set<Long> jobFamilyIds) {
        // An empty position adds nothing. A position without a job adds at most its job scheme id,
        // and no job or job family id.
        if (HRObjectUtils.isEmpty(position)) {
            return;
        }
        long jobScmId = position.getLong("jobscm.id");
        if (jobScmId != 0L) {
            jobScmIds.add(jobScmId);
        }
        DynamicObject job = position.getDynamicObject("job");
        if (HRObjectUtils.isEmpty(job)) {
            return;
        }
        // The job id is added even when its family id is 0.
        jobIds.add(job.getLong("id"));
        long jobFamilyId = job.getLong("jobfamily.id");
        if (jobFamilyId != 0L) {
            jobFamilyIds.add(jobFamilyId);
        }
    }

    /**
     * One helper is loaded once for the whole batch's job schemes, jobs and families, and then
     * shared by every position's range check.
     */
    private PositionJobRangeServiceHelper initPositionJobRangeServiceHelper(Set<Long> jobScmIds, Set<Long> jobIds, Set<Long> jobFamilyIds) {
        PositionJobRangeServiceHelper positionJobRangeServiceHelper = new PositionJobRangeServiceHelper();
        positionJobRangeServiceHelper.initData(jobScmIds, jobIds, jobFamilyIds);
        return positionJobRangeServiceHelper;
    }

    /**
     * Add variant. When the helper reports that no range needs filling, no errors are returned and
     * the range fields are left exactly as received.
     */
    private List<String> checkAndTransLevelGradeTextAdd(PositionJobRangeServiceHelper positionJobRangeServiceHelper,
                                                        DynamicObject position) {
        String lowLevelText = position.getString("lowjobleveltext");
        String highLevelText = position.getString("highjobleveltext");
        String lowGradeText = position.getString("lowjobgradetext");
        String highGradeText = position.getString("highjobgradetext");
        // 职务、职务体系或者职族不存在，原范围字符串不需要，且不需要处理
        if (!positionJobRangeServiceHelper.isFillLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText)) {
            return new ArrayList<>(10);
        }

        Map<String, List<DynamicObject>> levelAndGradeRange = positionJobRangeServiceHelper.getLevelAndGradeRange(position.getDynamicObject("joblevelscm"),
                position.getDynamicObject("jobgradescm"), position.getDynamicObject("job"), position.getDynamicObject("jobscm"));
        return buildLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText, position, levelAndGradeRange);
    }

    /**
     * Change variant. When no range needs filling, the level or grade bounds are cleared for any
     * side whose text was sent, so a stale range is not carried into the change.
     */
    private List<String> checkAndTransLevelGradeTextChange(PositionJobRangeServiceHelper positionJobRangeServiceHelper,
                                                           DynamicObject position) {
        String lowLevelText = position.getString("lowjobleveltext");
        String highLevelText = position.getString("highjobleveltext");
        String lowGradeText = position.getString("lowjobgradetext");
        String highGradeText = position.getString("highjobgradetext");
        // 职务、职务体系或者职族不存在，原范围字符串不需要，需要置为空
        if (!positionJobRangeServiceHelper.isFillLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText)) {
            // For example, if only highjobleveltext is non-null and no fill is needed, both
            // lowjoblevel and highjoblevel are set to null; the grade fields are untouched unless
            // a grade text was sent.
            if (lowLevelText != null || highLevelText != null) {
                position.set("lowjoblevel", null);
                position.set("highjoblevel", null);
            }
            if (lowGradeText != null || highGradeText != null) {
                position.set("lowjobgrade", null);
                position.set("highjobgrade", null);
            }
            return new ArrayList<>(10);
        }
        Map<String, List<DynamicObject>> levelAndGradeRange = positionJobRangeServiceHelper.getLevelAndGradeRange(position.getDynamicObject("joblevelscm"),
                position.getDynamicObject("jobgradescm"), position.getDynamicObject("job"), position.getDynamicObject("jobscm"));
        return buildLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText, position, levelAndGradeRange);
    }

    /**
     * Resolves range texts to objects by matching numbers, sets each valid bound on the position,
     * and returns one message per invalid bound (or per empty scheme range). An empty list means
     * everything resolved.
     */
    private List<String> buildLevelGradeRange(String lowLevelText, String highLevelText, String lowGradeText, String highGradeText,
                                              DynamicObject position, Map<String, List<DynamicObject>> levelAndGradeRange) {
        List<String> result = new ArrayList<>(4);
        if (HRStringUtils.isNotEmpty(lowLevelText) || HRStringUtils.isNotEmpty(highLevelText)) {
            // A single given bound is mirrored to the other. For example, low "L3" with high empty
            // becomes low "L3" and high "L3", so both bounds resolve to the same level.
            if (HRStringUtils.isEmpty(lowLevelText)) {
                lowLevelText = highLevelText;
            }
            if (HRStringUtils.isEmpty(highLevelText)) {
                highLevelText = lowLevelText;
            }
            // With no allowed levels for this position's scheme and job, one combined message is
            // added and neither level bound is set.
            List<DynamicObject> jobLevelScmRanges = levelAndGradeRange.get("joblevelscm");
            if (CollectionUtils.isEmpty(jobLevelScmRanges)) {
                result.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("“最低职级”“最高职级”无效，请修改。", "PositionController_9", "hrmp-hbpm-mservice", new Object[]{})));
                logger.info("the validates from PositionController buildLevelGradeRange");
            } else {
                // Lookup by number; if two allowed levels share a number, the first one is used.
                Map<String, DynamicObject> numberToDyMap = jobLevelScmRanges.stream().collect(Collectors.toMap(dy -> dy.getString("number"),
                        dy -> dy, (v1, v2) -> v1));
                DynamicObject lowLevel = numberToDyMap.get(lowLevelText);
                DynamicObject highLevel = numberToDyMap.get(highLevelText);
                if (HRObjectUtils.isEmpty(lowLevel)) {
                    result.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("“最低职级”无效，请修改。", "PositionController_5", "hrmp-hbpm-mservice", new Object[]{})));
                    logger.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("lowjoblevel", lowLevel);
                }
                if (HRObjectUtils.isEmpty(highLevel)) {
                    result.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("“最高职级”无效，请修改。", "PositionController_6", "hrmp-hbpm-mservice", new Object[]{})));
                    logger.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("highjoblevel", highLevel);
                }
            }
        }
        // The grade range is handled with the same rules as levels, independently of them; levels
        // and grades can each add up to two messages.
        if (HRStringUtils.isNotEmpty(lowGradeText) || HRStringUtils.isNotEmpty(highGradeText)) {
            if (HRStringUtils.isEmpty(lowGradeText)) {
                lowGradeText = highGradeText;
            }
            if (HRStringUtils.isEmpty(highGradeText)) {
                highGradeText = lowGradeText;
            }
            List<DynamicObject> jobGradeScmRanges = levelAndGradeRange.get("jobgradescm");
            if (CollectionUtils.isEmpty(jobGradeScmRanges)) {
                result.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("“最低职等”“最高职等”无效，请修改。", "PositionController_10", "hrmp-hbpm-mservice", new Object[]{})));
                logger.info("the validates from PositionController buildLevelGradeRange");
            } else {
                Map<String, DynamicObject> numberToDyMap = jobGradeScmRanges.stream().collect(Collectors.toMap(dy -> dy.getString("number"),
                        dy -> dy, (v1, v2) -> v1));
                DynamicObject lowGrade = numberToDyMap.get(lowGradeText);
                DynamicObject highGrade = numberToDyMap.get(highGradeText);
                if (HRObjectUtils.isEmpty(lowGrade)) {
                    result.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("“最低职等”无效，请修改。", "PositionController_7", "hrmp-hbpm-mservice", new Object[]{})));
                    logger.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("lowjobgrade", lowGrade);
                }
                if (HRObjectUtils.isEmpty(highGrade)) {
                    result.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("“最高职等”无效，请修改。", "PositionController_8", "hrmp-hbpm-mservice", new Object[]{})));
                    logger.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("highjobgrade", highGrade);
                }
            }
        }
        return result;
    }

    /**
     * Runs the named operation locally over the whole array in one call, with default options.
     */
    private OperationResult callOp(String opKey, DynamicObject[] positions) {
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        return opImpl.localInvokeOperation(opKey, positions, operateOption);
    }

    /**
     * Appends to the number's existing message list, or starts a new one, so one position can
     * gather messages from several sources.
     */
    private void addErrorInfoMsg(Map<String, List<String>> errorInfoMap, String number, String errorMsg) {
        List<String> errorInfo = errorInfoMap.get(number);
        if (errorInfo == null) {
            errorInfo = new ArrayList<>();
        }
        errorInfo.add(errorMsg);
        errorInfoMap.put(number, errorInfo);
    }

    /**
     * Same grouping as addErrorInfoMsg but adds a whole list at once.
     */
    private void addErrorMsgListToMap(Map<String, List<String>> errorInfoMap, DynamicObject position, List<String> errorMsg) {
        List<String> errorInfo = errorInfoMap.get(position.getString("number"));
        if (errorInfo == null) {
            errorInfo = new ArrayList<>();
        }
        errorInfo.addAll(errorMsg);
        errorInfoMap.put(position.getString("number"), errorInfo);
    }

    /**
     * Used only for oversize batches. It has no per-record data and always reports "fail".
     */
    private Map<String, Object> buildErrorResult(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", msg);
        result.put("data", null);
        result.put("errorCode", "fail");
        return result;
    }

    /**
     * The operation's validation errors carry primary keys. Each key is cast to Long and turned
     * into a number via idNumberMap, so these messages land in the same per-number lists as the
     * pre-validation errors.
     */
    private Map<String, Object> buildResult(OperationResult opResult, Map<String, List<String>> errorInfoMap) {
        if (errorInfoMap == null) {
            errorInfoMap = new HashMap<>();
        }
        List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateError : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
            for (OperateErrorInfo opErrorInfo : allErrorInfo) {
                Long pkId = (Long) opErrorInfo.getPkValue();
                addErrorInfoMsg(errorInfoMap, getPositionNumber(pkId), opErrorInfo.getMessage());
            }
        }
        // The operation's message is only shown when at least one error exists.
        return buildResult(opResult.getMessage(), errorInfoMap);
    }

    /**
     * An empty error map yields the success result regardless of msg. Otherwise msg is returned
     * with the map as data and errorCode "fail".
     */
    private Map<String, Object> buildResult(String msg, Map<String, List<String>> errorInfoMap) {
        if (errorInfoMap.size() == 0) {
            Map<String, Object> result = new HashMap<>();
            result.put("message", "success");
            result.put("data", "success");
            result.put("errorCode", "success");
            return result;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("message", msg);
        result.put("data", errorInfoMap);
        result.put("errorCode", "fail");
        return result;
    }
}
