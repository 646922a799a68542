/*
 * Exposes four POST endpoints that create, change, enable and disable position records of the
 * hbpm_position_api entity, in batches of at most 500 items. Create and update reject oversized or
 * duplicate-number batches up front, translate request models into DynamicObjects, and then
 * resolve parents and job level and grade ranges in memory. Problems are recorded on each
 * TranslateResult as failed with messages rather than thrown. Only results still marked successful
 * go to a platform operation, whose validation errors are keyed by primary key and merged with
 * translation errors into one response entry per input. Enable and disable load records by id, run
 * the operation, and also report ids that were not found; any exception becomes error code 10001.
 */
package kd.hr.hbpm.mservice.openapi.controller.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbpm.mservice.openapi.model.position.HRCustomApiBaseResultModel;
import kd.hr.hbpm.mservice.openapi.model.position.HRCustomApiResultModel;
import kd.hr.hbpm.mservice.openapi.model.position.PositionSaveParamModel;
import kd.hr.hbpm.mservice.openapi.model.position.PositionUpdateParamModel;
import kd.hr.hbpm.mservice.openapi.util.ModelToListMapUtil;
import kd.hrmp.hbpm.business.utils.PositionJobRangeServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.translate.DynamicObjectTranslator;
import kd.hrmp.hbpm.business.utils.translate.TranslateResult;

/**
 * 定岗同步
 */
@ApiController(value = "hbpm", desc = "岗位主数据接口")
@ApiMapping("/openapi/position")
public class PositionController implements Serializable {

    /**
     * Fixed version id for Java serialization, which the class takes on through Serializable.
     */
    private static final long serialVersionUID = 2961489890105868432L;

    /**
     * Shared logger, used for exceptions caught by the endpoints and for each invalid level or
     * grade lookup in buildLevelGradeRange.
     */
    private static final Log LOG = LogFactory.getLog(PositionController.class);

    /**
     * 岗位同步
     *
     * @param positionParamModelList 岗位数据信息
     * @return 响应信息
     */
    @ApiPostMapping("/create")
    public CustomApiResult<HRCustomApiResultModel> savePosition(@ApiParam(
            "positionModelParamList") @Valid List<PositionSaveParamModel> positionParamModelList) {
        // Rejects the whole batch before any translation. More than 500 models gives code 10002
        // and a repeated number gives 10003, and in both cases nothing is saved.
        Optional<Tuple<String, String>> preValidator = preSaveValidator(positionParamModelList);
        if (preValidator.isPresent()) {
            // The tuple carries the error code in item1 and the localized message in item2.
            return CustomApiResult.fail(preValidator.get().item1, preValidator.get().item2);
        }

        // Everything from translation to response building runs inside one try, so a runtime
        // failure in any helper or in the operation yields the generic 10001 failure instead of a
        // partial response.
        try {
            // 1、模型转换
            ModelToListMapUtil<PositionSaveParamModel> modelToMap = new ModelToListMapUtil<>(positionParamModelList, PositionSaveParamModel.class);

            // The translator gets both the typed models and the map form produced by
            // ModelToListMapUtil for the hbpm_position_api entity. The response loop below uses
            // each result's position in the returned list as its billIndex.
            DynamicObjectTranslator<PositionSaveParamModel> translator =
                    new DynamicObjectTranslator(positionParamModelList, "hbpm_position_api"
                            , PositionSaveParamModel.class, modelToMap.convert());

            List<TranslateResult<PositionSaveParamModel>> translateResults = translator.translate();

            // 2、填充职级与职等范围
            fillLevelAndGradeRange(translateResults);

            // 3、填充内存上级上定岗（职级职等校验不通过的上级不再可用）
            fillMemoryParent(translateResults);

            // 4、插入数据库操作
            List<DynamicObject> positionDataList = translateResults.stream()
                    .filter(dy -> dy.isSuccess())
                    .map(dy -> dy.getDynamicObject())
                    .collect(Collectors.toList());
            // positionDataList already excludes every result that failed in translation, in the
            // level and grade check or in parent resolution, so defaults are applied only to
            // objects that will actually be saved.
            initPositionData(positionDataList);

            // Runs save_api on the surviving objects only; when every item failed, an empty array
            // is still passed. Validation errors come back per primary key, not per index, which
            // is why getValidateResult builds an id-keyed map.
            OperationResult opResult = callOp("save_api", positionDataList.toArray(new DynamicObject[0]));

            // 5、构建响应信息
            Map<Long, List<String>> validateResult = getValidateResult(opResult);

            // An item counts as failed when dealResultModel sets billStatus false, that is when it
            // has translation errors or operation errors keyed by its id. Example: 5 inputs with 2
            // failures give failCount 2 and successCount 3.
            int failCount = 0;
            HRCustomApiResultModel customApiResultModel = new HRCustomApiResultModel();
            List<HRCustomApiBaseResultModel> dataResult = Lists.newArrayListWithExpectedSize(translateResults.size());
            for (int i = 0; i < translateResults.size(); i++) {
                TranslateResult<PositionSaveParamModel> translateResult = translateResults.get(i);
                // Results that failed in translation are reported too, using their own
                // DynamicObject's id and number together with their own messages, so each
                // translate result yields exactly one response entry.
                HRCustomApiBaseResultModel customApiBaseResultModel = dealResultModel(translateResult.getDynamicObject(), validateResult,
                        translateResult.getErrorMsg());
                customApiBaseResultModel.setBillIndex(i);
                customApiBaseResultModel.setType("create");
                if (!customApiBaseResultModel.getBillStatus()) {
                    failCount++;
                }
                dataResult.add(customApiBaseResultModel);
            }
            customApiResultModel.setFailCount(failCount);
            customApiResultModel.setSuccessCount(translateResults.size() - failCount);
            customApiResultModel.setResult(dataResult);
            return CustomApiResult.success(customApiResultModel);
        } catch (Exception exception) {
            // The exception is only logged; the caller receives the fixed 10001 code with a
            // localized message and no per-item detail.
            LOG.error("positionController create", exception);
            return CustomApiResult.fail("10001",
                    ResManager.loadKDString("系统服务异常，请联系管理员。", "PositionController_2", "hrmp-hbpm-mservice", new Object[0]));
        }
    }

    /**
     * 岗位变更
     *
     * @param positionParamModelList 岗位数据信息
     * @return 响应信息
     */
    @ApiPostMapping("/update")
    public CustomApiResult<HRCustomApiResultModel> updatePosition(
            @ApiParam("positionParamModelList") @Valid List<PositionUpdateParamModel> positionParamModelList) {
        // Same batch guard as create: more than 500 items, or a number occurring twice, fails the
        // request before any database access.
        Optional<Tuple<String, String>> preValidator = preUpdateValidator(positionParamModelList);
        if (preValidator.isPresent()) {
            return CustomApiResult.fail(preValidator.get().item1, preValidator.get().item2);
        }

        try {
            // 1、模型转换
            ModelToListMapUtil<PositionUpdateParamModel> modelToMap = new ModelToListMapUtil<>(positionParamModelList, PositionUpdateParamModel.class);

            // Uses the same hbpm_position_api translator as create. The resulting objects hold
            // only the request values; fillPositionInfo merges them into the stored data later.
            DynamicObjectTranslator<PositionUpdateParamModel> translator =
                    new DynamicObjectTranslator(positionParamModelList, "hbpm_position_api"
                            , PositionUpdateParamModel.class, modelToMap.convert());

            List<TranslateResult<PositionUpdateParamModel>> translateResults = translator.translate();

            // 2、填充岗位信息
            Map<String, DynamicObject> positionInfoFromDB = queryPositionInfoFromDB(positionParamModelList);
            // Must run before the range step. For each number found in storage, it replaces the
            // result's DynamicObject with a merged copy whose id is the stored boid, so the level
            // and grade ranges set next land on the object that is sent to change_api.
            fillPositionInfo(translateResults, positionInfoFromDB);

            // 3、填充职级与职等范围
            updateLevelAndGradeRange(translateResults);

            // 4、插入数据库操作
            List<DynamicObject> positionDataList = translateResults.stream()
                    .filter(dy -> dy.isSuccess())
                    .map(dy -> dy.getDynamicObject())
                    .collect(Collectors.toList());

            // Runs change_api on successful results. After fillPositionInfo their ids are boids,
            // so validation errors are keyed by boid, and dealResultModel looks them up by that
            // same id.
            OperationResult opResult = callOp("change_api", positionDataList.toArray(new DynamicObject[0]));

            // 5、构建响应信息
            Map<Long, List<String>> validateResult = getValidateResult(opResult);

            // Same counting as create, with entries typed update and indexed by their translate
            // result position.
            int failCount = 0;
            HRCustomApiResultModel customApiResultModel = new HRCustomApiResultModel();
            List<HRCustomApiBaseResultModel> dataResult = Lists.newArrayListWithExpectedSize(translateResults.size());
            for (int i = 0; i < translateResults.size(); i++) {
                TranslateResult<PositionUpdateParamModel> translateResult = translateResults.get(i);
                HRCustomApiBaseResultModel customApiBaseResultModel = dealResultModel(translateResult.getDynamicObject(), validateResult,
                        translateResult.getErrorMsg());
                customApiBaseResultModel.setBillIndex(i);
                // The type string lets the caller tell which endpoint produced each entry.
                customApiBaseResultModel.setType("update");
                if (!customApiBaseResultModel.getBillStatus()) {
                    failCount++;
                }
                dataResult.add(customApiBaseResultModel);
            }
            customApiResultModel.setFailCount(failCount);
            customApiResultModel.setSuccessCount(translateResults.size() - failCount);
            customApiResultModel.setResult(dataResult);
            return CustomApiResult.success(customApiResultModel);
        } catch (Exception exception) {
            // Logged under the update tag, then reported as the generic 10001 failure.
            LOG.error("positionController update", exception);
            return CustomApiResult.fail("10001",
                    ResManager.loadKDString("系统服务异常，请联系管理员。", "PositionController_2", "hrmp-hbpm-mservice", new Object[0]));
        }
    }

    /**
     * 启用岗位
     *
     * @param ids 岗位数据id信息
     * @return 响应信息
     */
    @ApiPostMapping("/enable")
    public CustomApiResult<HRCustomApiResultModel> enablePosition(
            @ApiParam(value = "ids", required = true) @Valid Long[] ids) {
        // The same 500-item limit as the list endpoints; an oversized array returns 10002 without
        // querying.
        if (ids.length > 500) {
            return CustomApiResult.fail("10002", ResManager.loadKDString("一次请求最多只能同步500条数据，请修改。", "PositionController_0", "hrmp-hbpm-mservice", new Object[0]));
        }

        // Ids that match no stored record are simply absent from positions and are never sent to
        // the operation; buildErrorResult reports them afterwards.
        try {
            // 1、查找岗位信息
            DynamicObject[] positions = queryPositionsById(ids);

            // 2、调用操作执行
            OperationResult opResult = callOp("enable_api", positions);

            // 3、构建响应信息
            Map<Long, List<String>> errorMessage = buildErrorResult(ids, positions, opResult);

            // The response is built from the request ids, so every requested id gets one entry in
            // request order whether it was found or not. A duplicate id yields two entries that
            // share the same error list.
            return CustomApiResult.success(buildResponse(ids, errorMessage, "enable"));
        } catch (Exception exception) {
            // Logged under the enable tag, then reported as the generic 10001 failure.
            LOG.error("positionController enable", exception);
            return CustomApiResult.fail("10001",
                    ResManager.loadKDString("系统服务异常，请联系管理员。", "PositionController_2", "hrmp-hbpm-mservice", new Object[0]));
        }
    }

    /**
     * 禁用岗位
     *
     * @param ids 岗位数据id信息
     * @return 响应信息
     */
    @ApiPostMapping("/disable")
    public CustomApiResult<HRCustomApiResultModel> disablePosition(
            @ApiParam(value = "ids", required = true) @Valid Long[] ids) {
        // Same 500-item guard as enable, checked before any query.
        if (ids.length > 500) {
            return CustomApiResult.fail("10002", ResManager.loadKDString("一次请求最多只能同步500条数据，请修改。", "PositionController_0", "hrmp-hbpm-mservice", new Object[0]));
        }

        try {
            // 1、查找岗位信息
            DynamicObject[] positions = queryPositionsById(ids);

            // 2、调用操作执行
            OperationResult opResult = callOp("disable_api", positions);

            // 3、构建响应信息
            Map<Long, List<String>> errorMessage = buildErrorResult(ids, positions, opResult);
            // Mirrors enable: entries come from the request ids and are typed disable.
            return CustomApiResult.success(buildResponse(ids, errorMessage, "disable"));
        } catch (Exception exception) {
            // Logged under the disable tag, then reported as the generic 10001 failure.
            LOG.error("positionController disable", exception);
            return CustomApiResult.fail("10001",
                    ResManager.loadKDString("系统服务异常，请联系管理员。", "PositionController_2", "hrmp-hbpm-mservice", new Object[0]));
        }
    }

    /**
     * 填充岗位信息
     *
     * @param translateResults   参数转换结果
     * @param positionInfoFromDB 数据库中岗位数据
     */
    private void fillPositionInfo(List<TranslateResult<PositionUpdateParamModel>> translateResults, Map<String, DynamicObject> positionInfoFromDB) {
        // Matches each request model to its stored current version by number. A missing record or
        // an unresolved parent marks the result failed and leaves its DynamicObject as translated,
        // so the later steps still see the unmerged object.
        for (TranslateResult<PositionUpdateParamModel> translateResult : translateResults) {
            PositionUpdateParamModel originalModel = translateResult.getOriginalModel();
            DynamicObject positionFromDB = positionInfoFromDB.get(originalModel.getNumber());
            List<String> errorMsg = translateResult.getErrorMsg();
            // A missing stored record adds the not-exist message. An error list is created and
            // attached only when the result has none yet, so earlier translation messages are kept
            // and this one is appended after them.
            if (HRObjectUtils.isEmpty(positionFromDB)) {
                if (CollectionUtils.isEmpty(errorMsg)) {
                    errorMsg = new ArrayList<>();
                    translateResult.setErrorMsg(errorMsg);
                }
                errorMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("数据不存在，请修改。", "PositionController_4", "hrmp-hbpm-mservice", new Object[0])));
                translateResult.setSuccess(false);
                continue;
            }

            DynamicObject newPosition = translateResult.getDynamicObject();
            // A parent given in the request that the translator did not resolve into a
            // DynamicObject is reported with the field name parent and the raw request value. An
            // empty request parent skips this check and keeps whatever the merge yields.
            if (HRStringUtils.isNotEmpty(originalModel.getParent())) {
                DynamicObject parent = newPosition.getDynamicObject("parent");
                if (HRObjectUtils.isEmpty(parent)) {
                    if (CollectionUtils.isEmpty(errorMsg)) {
                        errorMsg = new ArrayList<>();
                        translateResult.setErrorMsg(errorMsg);
                    }
                    errorMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”的值“%2$s”查询结果不存在，请修改。", "PositionController_3"
                            , "hrmp-hbpm-mservice", new Object[0]), "parent", originalModel.getParent()));
                    translateResult.setSuccess(false);
                    continue;
                }
            }
            // Reached only when the record exists and any requested parent was resolved; from here
            // on the result carries the merged object built from the stored data.
            translateResult.setDynamicObject(buildPositions(newPosition, positionFromDB));
        }
    }

    /**
     * fromDyn中已改动的属性同步到toDyn中，并且toDyn的id为boid
     *
     * @param fromDyn 来源动态对象
     * @param toDyn   放入动态对象
     * @return DynamicObject
     */
    private DynamicObject buildPositions(DynamicObject fromDyn, DynamicObject toDyn) {
        // Only properties flagged dirty on the translated object are copied, so fields that are
        // not marked dirty keep their stored values. The stored object passed in as toDyn is
        // modified in place.
        List<IDataEntityProperty> dirtyProperties = fromDyn.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty dirtyPropertie : dirtyProperties) {
            String fieldName = dirtyPropertie.getName();
            toDyn.set(fieldName, fromDyn.get(fieldName));
        }
        // A fresh hbpm_position_api object receives a full copy of the merged data, and then its
        // id is replaced by boid. Example: a stored version with id 200 and boid 100 yields an
        // object with id 100.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_position_api");
        DynamicObject changePosition = new DynamicObject(dataEntityType);
        HRDynamicObjectUtils.copy(toDyn, changePosition);
        changePosition.set("id", toDyn.getLong("boid"));
        return changePosition;
    }

    /**
     * 填充内存上级定岗
     *
     * @param translateResults 参数的翻译结果
     */
    private void fillMemoryParent(List<TranslateResult<PositionSaveParamModel>> translateResults) {
        // Resolves parents that refer to other positions created in the same request. Only results
        // that passed translation and the level and grade check are considered, so a sibling that
        // failed earlier can never act as a parent.
        List<TranslateResult<PositionSaveParamModel>> translateSuccessResult = translateResults.stream()
                .filter(translateResult -> translateResult.isSuccess())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(translateSuccessResult)) {
            return;
        }

        // 内存数据中定岗信息
        Map<String, DynamicObject> translateDynamicObjectMap = translateSuccessResult
                .stream()
                .map(result -> result.getDynamicObject())
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (v1, v2) -> v1));

        // 填充上级定岗
        for (TranslateResult<PositionSaveParamModel> translateResult : translateSuccessResult) {
            PositionSaveParamModel originalModel = translateResult.getOriginalModel();
            // No parent was requested, so there is nothing to resolve for this item.
            if (HRStringUtils.isEmpty(originalModel.getParent())) {
                continue;
            }
            DynamicObject bizData = translateResult.getDynamicObject();
            // A parent already set by the translator takes precedence; only parents left unset are
            // looked up among the in-memory positions by number.
            if (HRStringUtils.isNotEmpty(bizData.getString("parent"))) {
                continue;
            }

            // Looks up the request's parent number among the numbers of the in-memory objects. A
            // miss marks the result failed and appends the parent-not-found message to any
            // existing errors.
            DynamicObject memoryParent = translateDynamicObjectMap.get(originalModel.getParent());
            if (HRObjectUtils.isEmpty(memoryParent)) {
                translateResult.setSuccess(false);
                List<String> errorMsg = translateResult.getErrorMsg();
                if (CollectionUtils.isEmpty(errorMsg)) {
                    errorMsg = new ArrayList<>();
                    translateResult.setErrorMsg(errorMsg);
                }
                errorMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”的值“%2$s”查询结果不存在，请修改。", "PositionController_3"
                        , "hrmp-hbpm-mservice", new Object[0]), "parent", originalModel.getParent()));
                continue;
            }
            // Stores the sibling object itself rather than a copy, so the cascade below can
            // recognise an in-memory parent by reference.
            bizData.set("parent", memoryParent);
        }

        // 内存上级定岗不通过时，其下级定岗（逐级）同样不通过
        boolean parentFailed;
        // Repeats full passes until one changes nothing, because a failure can spread down a chain
        // of any depth. Example: A fails, B's parent is A and C's parent is B; if C is visited
        // before B, pass one fails B, pass two fails C, and pass three finds nothing and ends.
        do {
            parentFailed = false;
            for (TranslateResult<PositionSaveParamModel> translateResult : translateSuccessResult) {
                DynamicObject parent = translateResult.getDynamicObject().getDynamicObject("parent");
                // Compares with == against the objects of results that are now failed, so only a
                // parent that is the very object of a failed result in this batch matches. The
                // cascaded message replaces the result's earlier messages instead of appending to
                // them.
                if (translateResult.isSuccess() && parent != null && translateSuccessResult.stream()
                        .anyMatch(result -> !result.isSuccess() && result.getDynamicObject() == parent)) {
                    translateResult.setSuccess(false);
                    translateResult.setErrorMsg(Lists.newArrayList(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”的值“%2$s”查询结果不存在，请修改。",
                            "PositionController_3", "hrmp-hbpm-mservice", new Object[0]), "parent", translateResult.getOriginalModel().getParent())));
                    parentFailed = true;
                }
            }
        } while (parentFailed);
    }

    /**
     * 填充职级与职等范围
     *
     * @param translateResults 转换结果
     */
    private void fillLevelAndGradeRange(List<TranslateResult<PositionSaveParamModel>> translateResults) {
        // Collects job scheme, job and job family ids from every translated object and passes them
        // to the helper's initData once, before the per-item loop checks the ranges.
        Set<Long> jobScmIds = new HashSet<>();
        Set<Long> jobIds = new HashSet<>();
        Set<Long> jobFamilyIds = new HashSet<>();

        // 收集职务信息IDs
        translateResults.stream().forEach(translateResult -> handleJobInfo(translateResult.getDynamicObject(), jobScmIds, jobIds, jobFamilyIds));
        PositionJobRangeServiceHelper positionJobRangeServiceHelper = initPositionJobRangeServiceHelper(jobScmIds, jobIds, jobFamilyIds);

        // Iterates all results, including ones that already failed in translation. New range
        // errors come first in the list, with earlier messages appended after them.
        for (TranslateResult<PositionSaveParamModel> translateResult : translateResults) {
            PositionSaveParamModel originalModel = translateResult.getOriginalModel();
            DynamicObject position = translateResult.getDynamicObject();

            String lowLevelText = originalModel.getLowjobleveltext();
            String highLevelText = originalModel.getHighjobleveltext();
            String lowGradeText = originalModel.getLowjobgradetext();
            String highGradeText = originalModel.getHighjobgradetext();

            // The helper decides from the four raw texts whether ranges need filling; when it
            // answers no, the level and grade range fields stay as translated.
            if (!positionJobRangeServiceHelper
                    .isFillLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText)) {
                continue;
            }
            // Range candidates are fetched per position from its level scheme, grade scheme, job
            // and job scheme. buildLevelGradeRange reads the lists stored under the keys
            // joblevelscm and jobgradescm.
            Map<String, List<DynamicObject>> levelAndGradeRange = positionJobRangeServiceHelper.getLevelAndGradeRange(
                    position.getDynamicObject("joblevelscm"),
                    position.getDynamicObject("jobgradescm"),
                    position.getDynamicObject("job"),
                    position.getDynamicObject("jobscm"));
            List<String> errorMsg = buildLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText
                    , position, levelAndGradeRange);
            if (!CollectionUtils.isEmpty(errorMsg)) {
                translateResult.setSuccess(false);
                if (!CollectionUtils.isEmpty(translateResult.getErrorMsg())) {
                    errorMsg.addAll(translateResult.getErrorMsg());
                }
                translateResult.setErrorMsg(errorMsg);
            }
        }
    }

    /**
     * 变更时填充职级与职等范围
     *
     * @param translateResults 转换结果
     */
    private void updateLevelAndGradeRange(List<TranslateResult<PositionUpdateParamModel>> translateResults) {
        // Same id collection and helper setup as on create, applied here to the merged objects
        // that fillPositionInfo built.
        Set<Long> jobScmIds = new HashSet<>();
        Set<Long> jobIds = new HashSet<>();
        Set<Long> jobFamilyIds = new HashSet<>();

        // 收集职务信息IDs
        translateResults.stream().forEach(translateResult -> handleJobInfo(translateResult.getDynamicObject(), jobScmIds, jobIds, jobFamilyIds));
        PositionJobRangeServiceHelper positionJobRangeServiceHelper = initPositionJobRangeServiceHelper(jobScmIds, jobIds, jobFamilyIds);

        for (TranslateResult<PositionUpdateParamModel> translateResult : translateResults) {
            PositionUpdateParamModel originalModel = translateResult.getOriginalModel();
            DynamicObject position = translateResult.getDynamicObject();

            String lowLevelText = originalModel.getLowjobleveltext();
            String highLevelText = originalModel.getHighjobleveltext();
            String lowGradeText = originalModel.getLowjobgradetext();
            String highGradeText = originalModel.getHighjobgradetext();

            // When the helper reports nothing to fill, the level fields are cleared unless both
            // level texts are null, and the grade fields likewise unless both grade texts are
            // null. In this branch any non-null text clears the stored range, while two nulls keep
            // it.
            if (!positionJobRangeServiceHelper
                    .isFillLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText)) {
                if (!(Objects.isNull(lowLevelText) && Objects.isNull(highLevelText))) {
                    position.set("lowjoblevel", null);
                    position.set("highjoblevel", null);
                }
                if (Objects.isNull(lowGradeText) && Objects.isNull(highGradeText)) {
                    continue;
                }
                position.set("lowjobgrade", null);
                position.set("highjobgrade", null);
                continue;
            }
            Map<String, List<DynamicObject>> levelAndGradeRange = positionJobRangeServiceHelper.getLevelAndGradeRange(
                    position.getDynamicObject("joblevelscm"),
                    position.getDynamicObject("jobgradescm"),
                    position.getDynamicObject("job"),
                    position.getDynamicObject("jobscm"));
            List<String> errorMsg = buildLevelGradeRange(lowLevelText, highLevelText, lowGradeText, highGradeText
                    , position, levelAndGradeRange);
            // Errors are recorded the same way as on create, and the failed item is then left out
            // of the change_api call.
            if (!CollectionUtils.isEmpty(errorMsg)) {
                translateResult.setSuccess(false);
                if (!CollectionUtils.isEmpty(translateResult.getErrorMsg())) {
                    errorMsg.addAll(translateResult.getErrorMsg());
                }
                translateResult.setErrorMsg(errorMsg);
            }
        }
    }


    /**
     * 构建职级与职等的字段
     *
     * @param lowLevelText       最底层级
     * @param highLevelText      最高层级
     * @param lowGradeText   最底职等
     * @param highGradeText  最高职等
     * @param position           岗位
     * @param levelAndGradeRange 职务层级内容
     * @return 错误信息
     */
    private List<String> buildLevelGradeRange(String lowLevelText, String highLevelText, String lowGradeText, String highGradeText, DynamicObject position
            , Map<String, List<DynamicObject>> levelAndGradeRange) {
        // Validates and sets the level pair and the grade pair independently, collecting at most
        // four messages. A pair whose two texts are both empty is left untouched.
        List<String> result = new ArrayList<>(4);
        // One-sided input is mirrored: a low text of L3 with an empty high becomes L3 to L3, so a
        // single bound sets both fields to the same record.
        if (HRStringUtils.isNotEmpty(lowLevelText) || HRStringUtils.isNotEmpty(highLevelText)) {
            if (HRStringUtils.isEmpty(lowLevelText)) {
                lowLevelText = highLevelText;
            }
            if (HRStringUtils.isEmpty(highLevelText)) {
                highLevelText = lowLevelText;
            }

            // When there are no candidate levels at all, one combined message covers both fields
            // and neither field is set.
            List<DynamicObject> jobLevelScmRanges = levelAndGradeRange.get("joblevelscm");
            if (CollectionUtils.isEmpty(jobLevelScmRanges)) {
                result.add(String.format(Locale.ROOT, ResManager.loadKDString("“最低职级”“最高职级”无效，请修改。", "PositionController_9", "hrmp-hbpm-mservice", new Object[0])));
                LOG.info("the validates from PositionController buildLevelGradeRange");
            } else {

                // Texts are matched against each candidate's number, and duplicate numbers keep
                // the first candidate. A text not among the candidates fails only its own field,
                // while the other field may still be set.
                Map<String, DynamicObject> numberToDyMap = jobLevelScmRanges.stream()
                        .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (v1, v2) -> v1));
                DynamicObject lowLevel = numberToDyMap.get(lowLevelText);
                DynamicObject highLevel = numberToDyMap.get(highLevelText);

                if (HRObjectUtils.isEmpty(lowLevel)) {
                    result.add(String.format(Locale.ROOT, ResManager.loadKDString("“最低职级”无效，请修改。", "PositionController_5", "hrmp-hbpm-mservice", new Object[0])));
                    LOG.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("lowjoblevel", lowLevel);
                }
                if (HRObjectUtils.isEmpty(highLevel)) {
                    result.add(String.format(Locale.ROOT, ResManager.loadKDString("“最高职级”无效，请修改。", "PositionController_6", "hrmp-hbpm-mservice", new Object[0])));
                    LOG.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("highjoblevel", highLevel);
                }

            }
        }


        // Grade handling mirrors the level block, using the jobgradescm list and the grade fields.
        if (HRStringUtils.isNotEmpty(lowGradeText) || HRStringUtils.isNotEmpty(highGradeText)) {
            if (HRStringUtils.isEmpty(lowGradeText)) {
                lowGradeText = highGradeText;
            }
            if (HRStringUtils.isEmpty(highGradeText)) {
                highGradeText = lowGradeText;
            }

            List<DynamicObject> jobGradeScmRanges = levelAndGradeRange.get("jobgradescm");
            if (CollectionUtils.isEmpty(jobGradeScmRanges)) {
                result.add(String.format(Locale.ROOT, ResManager.loadKDString("“最低职等”“最高职等”无效，请修改。", "PositionController_10", "hrmp-hbpm-mservice", new Object[0])));
                LOG.info("the validates from PositionController buildLevelGradeRange");
            } else {

                Map<String, DynamicObject> numberToDyMap = jobGradeScmRanges.stream()
                        .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (v1, v2) -> v1));
                DynamicObject lowGrade = numberToDyMap.get(lowGradeText);
                DynamicObject highGrade = numberToDyMap.get(highGradeText);
                if (HRObjectUtils.isEmpty(lowGrade)) {
                    result.add(String.format(Locale.ROOT, ResManager.loadKDString("“最低职等”无效，请修改。", "PositionController_7", "hrmp-hbpm-mservice", new Object[0])));
                    LOG.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("lowjobgrade", lowGrade);
                }
                if (HRObjectUtils.isEmpty(highGrade)) {
                    result.add(String.format(Locale.ROOT, ResManager.loadKDString("“最高职等”无效，请修改。", "PositionController_8", "hrmp-hbpm-mservice", new Object[0])));
                    LOG.info("the validates from PositionController buildLevelGradeRange");
                } else {
                    position.set("highjobgrade", highGrade);
                }
            }
        }
        // An empty list means every supplied bound was found; callers treat a non-empty list as a
        // failure.
        return result;
    }

    /**
     * 初始化职务层级辅助类
     *
     * @param jobScmIds    职务序列IDs
     * @param jobIds       职务IDs
     * @param jobFamilyIds 职务族IDs
     * @return 辅助类
     */
    private PositionJobRangeServiceHelper initPositionJobRangeServiceHelper(Set<Long> jobScmIds, Set<Long> jobIds, Set<Long> jobFamilyIds) {
        // A new helper is created for each call and initialised with the collected id sets before
        // any range query is made.
        PositionJobRangeServiceHelper positionJobRangeServiceHelper = new PositionJobRangeServiceHelper();
        positionJobRangeServiceHelper.initData(jobScmIds, jobIds, jobFamilyIds);
        return positionJobRangeServiceHelper;
    }

    /**
     * 处理职务相关信息
     *
     * @param position     定岗
     * @param jobScmIds    职务序列IDs
     * @param jobIds       职务IDs
     * @param jobFamilyIds 职务族IDs
     */
    private void handleJobInfo(DynamicObject position, Set<Long> jobScmIds, Set<Long> jobIds, Set<Long> jobFamilyIds) {
        // A null or empty position contributes no ids.
        if (HRObjectUtils.isEmpty(position)) {
            return;
        }

        // An id of 0 means no job scheme is set, so it is not collected, and the same rule applies
        // to the job family. A job's own id is always added once the job is present.
        long jobScmId = position.getLong("jobscm.id");
        if (jobScmId != 0L) {
            jobScmIds.add(jobScmId);
        }
        DynamicObject job = position.getDynamicObject("job");
        if (HRObjectUtils.isEmpty(job)) {
            return;
        }
        jobIds.add(job.getLong("id"));
        long jobFamilyId = job.getLong("jobfamily.id");
        if (jobFamilyId != 0L) {
            jobFamilyIds.add(jobFamilyId);
        }
    }

    /**
     * 初始化定岗单据默认数据
     *
     * @param positionDataList 定岗数据
     */
    private void initPositionData(List<DynamicObject> positionDataList) {
        // Does nothing on an empty list, which happens when every create item failed.
        if (HRObjectUtils.isEmpty(positionDataList)) {
            return;
        }
        for (DynamicObject positionInfo : positionDataList) {
            // These fixed creation values are set on every object and overwrite anything the
            // request supplied.
            positionInfo.set("changetype", 1010L);
            positionInfo.set("initstatus", "2");
            positionInfo.set("initdatasource", "0");
            // The remaining fields are only defaults: the establishment date comes from bsed, and
            // enable becomes 1 when unset.
            if (positionInfo.get("establishmentdate") == null) {
                positionInfo.set("establishmentdate", positionInfo.getDate("bsed"));
            }
            // Org is derived from the admin org's own org only when adminorg is present; with
            // neither set, org stays empty.
            if (HRObjectUtils.isEmpty(positionInfo.getDynamicObject("org")) && !HRObjectUtils.isEmpty(positionInfo.getDynamicObject("adminorg"))) {
                positionInfo.set("org", positionInfo.getDynamicObject("adminorg").getDynamicObject("org"));
            }
            if (positionInfo.get("enable") == null) {
                positionInfo.set("enable", "1");
            }
        }
    }


    /**
     * 请求前预执行方法，校验数据条数及编码是否重复。
     * <p>
     * 针对保存支持
     *
     * @param positionParamModelList 岗位同步入参
     * @return 校验不通过时为错误码与错误信息
     */
    private Optional<Tuple<String, String>> preSaveValidator(List<PositionSaveParamModel> positionParamModelList) {
        // Size is checked first, so a 501-item batch that also has duplicates reports only the
        // size error.
        if (positionParamModelList.size() > 500) {
            return Optional.of(Tuple.create("10002", ResManager.loadKDString("一次请求最多只能同步500条数据，请修改。", "PositionController_0", "hrmp-hbpm-mservice", new Object[0])));
        }
        List<String> positionNumbers = Lists.newArrayListWithExpectedSize(positionParamModelList.size());
        for (PositionSaveParamModel positionParamModel : positionParamModelList) {
            // Returns on the first repeated number. A null number is compared like any other
            // value, so two models without a number count as duplicates.
            if (positionNumbers.contains(positionParamModel.getNumber())) {
                return Optional.of(Tuple.create("10003", String.format(Locale.ROOT, ResManager.loadKDString("“%s”编码重复，请修改。", "PositionController_1", "hrmp-hbpm-mservice", new Object[0]), positionParamModel.getNumber())));
            }
            positionNumbers.add(positionParamModel.getNumber());
        }
        return Optional.empty();
    }

    /**
     * 请求前预执行方法，校验数据条数及编码是否重复。
     * <p>
     * 针对变更支持
     *
     * @param positionParamModelList 岗位同步入参
     * @return 校验不通过时为错误码与错误信息
     */
    private Optional<Tuple<String, String>> preUpdateValidator(List<PositionUpdateParamModel> positionParamModelList) {
        // Same rules as preSaveValidator, applied to update models.
        if (positionParamModelList.size() > 500) {
            return Optional.of(Tuple.create("10002", ResManager.loadKDString("一次请求最多只能同步500条数据，请修改。", "PositionController_0", "hrmp-hbpm-mservice", new Object[0])));
        }
        List<String> positionNumbers = Lists.newArrayListWithExpectedSize(positionParamModelList.size());
        for (PositionUpdateParamModel positionParamModel : positionParamModelList) {
            if (positionNumbers.contains(positionParamModel.getNumber())) {
                return Optional.of(Tuple.create("10003", String.format(Locale.ROOT, ResManager.loadKDString("“%s”编码重复，请修改。", "PositionController_1", "hrmp-hbpm-mservice", new Object[0]), positionParamModel.getNumber())));
            }
            positionNumbers.add(positionParamModel.getNumber());
        }
        return Optional.empty();
    }

    /**
     * 调用操作
     *
     * @param opKey 操作标识
     * @param array 单据数据体
     * @return 操作结果
     */
    private OperationResult callOp(String opKey, DynamicObject[] array) {
        // Each call creates a new service and a default OperateOption and invokes the operation
        // locally on the given array. The returned result carries the validation errors that
        // getValidateResult reads.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        return opImpl.localInvokeOperation(opKey, array, operateOption);
    }

    /**
     * 构建错误结果（验证结果及数据不存在的错误）
     *
     * @param ids      岗位id
     * @param opResult 操作执行结果
     * @return 错误结果合集（id, 错误信息）
     */
    private Map<Long, List<String>> buildErrorResult(Long[] ids, DynamicObject[] positions, OperationResult opResult) {
        // 获取操作验证结果
        Map<Long, List<String>> errorMessage = getValidateResult(opResult);
        // Starts as an empty map, so when no positions were loaded every requested id is reported
        // as not existing.
        Map<Long, DynamicObject> positionMap = Maps.newHashMapWithExpectedSize(8);
        if (!PositionUtils.isArrayEmpty(positions)) {
            positionMap = Arrays.stream(positions).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
        }
        // A missing id gets the not-exist message appended to any validation errors already keyed
        // by that id.
        for (Long id : ids) {
            DynamicObject position = positionMap.get(id);
            if (HRObjectUtils.isEmpty(position)) {
                List<String> errorResult = errorMessage.computeIfAbsent(id, v -> new ArrayList<>());
                errorResult.add(String.format(Locale.ROOT, ResManager.loadKDString("数据不存在，请修改。", "PositionController_4", "hrmp-hbpm-mservice", new Object[0])));
            }
        }
        return errorMessage;
    }

    /**
     * 获取操作验证出的错误结果
     *
     * @param opResult 操作执行结果
     * @return 错误结果合集（id, 错误信息）
     */
    private Map<Long, List<String>> getValidateResult(OperationResult opResult) {
        // Flattens the error infos of all validators into one map from primary key to messages, in
        // the order reported. Several messages for one key are kept together in a single list.
        Map<Long, List<String>> errorMessage = new HashMap<>();
        List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
        // No validation errors gives an empty map, and callers then treat every processed item as
        // successful.
        if (CollectionUtils.isEmpty(validateErrors)) {
            return errorMessage;
        }
        for (ValidateResult validateError : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
            for (OperateErrorInfo opErrorInfo : allErrorInfo) {
                Long pkId = (Long) opErrorInfo.getPkValue();
                List<String> errorMessageInfo = errorMessage.computeIfAbsent(pkId, v -> new ArrayList<>());
                errorMessageInfo.add(opErrorInfo.getMessage());
            }
        }
        return errorMessage;
    }

    /**
     * 构建定岗结果实体
     *
     * @param position        定岗实体
     * @param validateResult  验证错误信息
     * @param errorMsg 构建错误时的错误信息
     * @return 定岗-响应
     */
    private HRCustomApiBaseResultModel dealResultModel(DynamicObject position, Map<Long,
            List<String>> validateResult, List<String> errorMsg) {
        // Identifies the item by its DynamicObject's id and number and exposes the number as its
        // key.
        HRCustomApiBaseResultModel customApiBaseResultModel = new HRCustomApiBaseResultModel();
        customApiBaseResultModel.setId(position.getLong("id"));
        customApiBaseResultModel.setNumber(position.getString("number"));
        Map<String, Object> keys = Maps.newHashMapWithExpectedSize(4);
        keys.put("number", position.getString("number"));
        customApiBaseResultModel.setKeys(keys);

        // Operation errors are looked up by this object's id. When both sources have messages,
        // translation messages are appended to the list held in the validation map, and that list
        // becomes the errors.
        List<String> validateError = validateResult.get(position.getLong("id"));
        // Success requires that neither source has any message.
        if (CollectionUtils.isEmpty(validateError) && CollectionUtils.isEmpty(errorMsg)) {
            customApiBaseResultModel.setBillStatus(true);
            return customApiBaseResultModel;
        }
        if (!CollectionUtils.isEmpty(validateError)) {
            if (!CollectionUtils.isEmpty(errorMsg)) {
                validateError.addAll(errorMsg);
            }
            customApiBaseResultModel.setErrors(validateError);
        } else {
            customApiBaseResultModel.setErrors(errorMsg);
        }
        customApiBaseResultModel.setBillStatus(false);
        return customApiBaseResultModel;
    }

    /**
     * 构建响应结果
     *
     * @param ids          岗位ids
     * @param errorMessage 错误结果
     * @return 岗位同步-响应model
     */
    private HRCustomApiResultModel buildResponse(Long[] ids, Map<Long, List<String>> errorMessage, String type) {
        // Builds one entry per requested id, in request order and keyed by id. Example: ids 7 and
        // 9 with errors only for 9 give failCount 1 and successCount 1.
        HRCustomApiResultModel customApiResultModel = new HRCustomApiResultModel();
        List<HRCustomApiBaseResultModel> resultData = Lists.newArrayListWithExpectedSize(ids.length);
        int failCount = 0;
        for (int i = 0; i < ids.length; i++) {
            HRCustomApiBaseResultModel customApiBaseResultModel = new HRCustomApiBaseResultModel();
            customApiBaseResultModel.setId(ids[i]);
            Map<String, Object> keys = Maps.newHashMapWithExpectedSize(4);
            keys.put("id", ids[i]);
            customApiBaseResultModel.setKeys(keys);
            customApiBaseResultModel.setType(type);
            List<String> errors = errorMessage.get(ids[i]);
            if (CollectionUtils.isEmpty(errors)) {
                customApiBaseResultModel.setBillStatus(true);
            } else {
                customApiBaseResultModel.setErrors(errors);
                customApiBaseResultModel.setBillStatus(false);
                failCount++;
            }
            resultData.add(customApiBaseResultModel);
        }
        customApiResultModel.setResult(resultData);
        customApiResultModel.setFailCount(failCount);
        customApiResultModel.setSuccessCount(ids.length - failCount);
        return customApiResultModel;
    }

    /**
     * 从数据库中查询出数据
     *
     * @param positionParamModelList 前端参数列表
     * @return 定岗动态对象
     */
    private Map<String, DynamicObject> queryPositionInfoFromDB(List<PositionUpdateParamModel> positionParamModelList) {
        // Looks up stored records for all request numbers in a single query and indexes them by
        // number; if two records share a number, the first one returned is kept.
        Map<String, DynamicObject> positionInfoFromDB = Maps.newHashMapWithExpectedSize(positionParamModelList.size());
        List<String> positionNumberList = positionParamModelList.stream()
                .map(positionParamModel -> positionParamModel.getNumber())
                .collect(Collectors.toList());
        DynamicObject[] positionInfo = queryPositionInfoByNumber(positionNumberList);
        // When nothing matches, the empty map is returned, so fillPositionInfo marks every item as
        // not existing.
        if (PositionUtils.isArrayEmpty(positionInfo)) {
            return positionInfoFromDB;
        }
        positionInfoFromDB = Arrays.stream(positionInfo)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (v1, v2) -> v1));
        return positionInfoFromDB;
    }

    /**
     * 查询岗位信息
     *
     * @param ids 岗位id集合
     * @return 查询到的岗位
     */
    private DynamicObject[] queryPositionsById(Long[] ids) {
        // Loads the records whose id is among the requested ids; ids without a match are simply
        // absent from the returned array.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_position_api");
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * 按编码查询当前版本的岗位信息
     *
     * @param numbers 岗位codes
     * @return 岗位信息
     */
    private DynamicObject[] queryPositionInfoByNumber(List<String> numbers) {
        // Restricts the lookup to current versions whose initstatus is 2, the value that
        // initPositionData sets on created records, and excludes createmode 3.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_position_api");
        QFilter numberFilter = new QFilter("number", "in", numbers);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter excludeStand = new QFilter("createmode", "!=", "3");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{numberFilter, isCurrentFilter, initStatusFilter, excludeStand});
    }

}
