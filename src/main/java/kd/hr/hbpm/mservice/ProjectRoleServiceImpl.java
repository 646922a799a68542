/*
 * Exposes project-role operations as service calls: querying the roles of project teams at a date,
 * adding roles, disabling them from an effective date, following project-team changes, reporting
 * which version is in force at a given time, counting roles per team, moving a team's responsible
 * role under a new parent role, and reading version info. Most methods check their input first.
 * Writes go to the project-role application or the history-model controller, which return a
 * HisResponse whose code "200" means the save worked. Change events and messages are then raised
 * from that response. The map results use code 201 for empty input, 202 for a wrong type or
 * operation, 210 for a failed history save and 500 for an exception. changeProjectRoleOrg and
 * changeParentRole work inside a new transaction that is marked for rollback on failure.
 */
package kd.hr.hbpm.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbpm.mservice.api.IProjectRoleService;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.repository.position.CommonQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ProjectRoleQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.utils.DynamicObjectLogHelper;
import kd.hrmp.hbpm.business.utils.LogHelper;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * @desc: 项目角色服务 <br/>
 */
public class ProjectRoleServiceImpl implements IProjectRoleService, HisFieldNameConstants, ProjectRoleConstants {

    /**
     * Written to only by getProRoleVersionInfo; every other method logs through LOG, which is
     * bound to the same class.
     */
    private static final Log logger = LogFactory.getLog(ProjectRoleServiceImpl.class);

    /**
     * Application singleton used for the history-versioned saves, disables and team-driven changes
     * of this service.
     */
    IProjectRoleApplication projectRoleApplication = ProjectRoleApplicationImpl.getInstance();

    /**
     * Bound to the hbpm_projectroles entity and used by getCountByProjectId; changeParentRole
     * declares a local with the same name that shadows it.
     */
    HRBaseServiceHelper projectRoleHelper = new HRBaseServiceHelper("hbpm_projectroles");

    private static final Log LOG = LogFactory.getLog(ProjectRoleServiceImpl.class);

    /**
     * Map keys read from the request items and written back into the result maps of
     * getInfoByIdAndTime.
     */
    final String CHECK_TIME = "checkTime";
    final String PROJECT_ROLE_ID = "projectRoleId";

    /**
     * 根据项目组查询项目角色
     *
     * @param projectTeamIdList 项目组id
     * @param effDt             生效时间
     * @return 项目角色列表
     */
    public Map<String, Object> queryProjectRoleByProjectTeam(List<Long> projectTeamIdList, Date effDt) {
        LOG.info(String.format("queryProjectRoleByProjectTeam request param. projectTeamIdList : %s, effDt : %s", projectTeamIdList, effDt));
        // Starts as an empty array so the closing response log can stream over it when an
        // exception stops the query before assignment.
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        ApiResult apiResult ;
        try {
            // Both parameters are required: a null date or a null or empty team list returns code
            // 201 before any query is made.
            if (CollectionUtils.isEmpty(projectTeamIdList) || effDt == null) {
                apiResult = ApiResult.fail("null or empty param not allowed", "201");
                return ApiResult.toMap(apiResult);
            }
            dynamicObjects = ProjectRoleQueryRepository.getInstance().queryByProjectTeamByRPC(projectTeamIdList, effDt);
            apiResult = ApiResult.success(dynamicObjects);
            apiResult.setData(dynamicObjects);
            LOG.info("queryProjectRoleByProjectTeam success");
        } catch (Exception e) {
            apiResult = ApiResult.fail("server error", "500");
            LOG.error(String.format("queryProjectRoleByProjectTeam error: %s", e));
        }

        // Logs the row ids, not the boids, of the returned roles; the list is empty when the query
        // threw.
        LOG.info(String
                .format("queryProjectRoleByProjectTeam response param. success : %s, project role id (not boid): %s",
                        apiResult.getSuccess(), Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id"))
                                .collect(Collectors.toList())));

        return ApiResult.toMap(apiResult);
    }

    /**
     * 新增项目角色
     *
     * @param projectRoleList 项目角色列表
     * @return 操作结果
     */
    public Map<String, Object> addProjectRole(List<DynamicObject> projectRoleList) {
        // Logging runs before validation, so rejected requests still leave their input in the log;
        // logProjectRole copes with a null or empty list.
        logProjectRole(projectRoleList, "addProjectRole");
        ApiResult apiResult;
        try {
            if (CollectionUtils.isEmpty(projectRoleList)) {
                apiResult = ApiResult.fail("null or empty param not allowed", "201");
                return ApiResult.toMap(apiResult);
            }
            // 只支持项目角色数据
            String name = projectRoleList.get(0).getDataEntityType().getName();
            if (!"hbpm_projectroles".equals(name)) {
                apiResult = ApiResult.fail("metadata type incorrect", "202");
                return ApiResult.toMap(apiResult);
            }

            // 保存项目角色数据
            HisResponse<VersionChangeRespData> hisResponse = projectRoleApplication.saveProjectRoles(projectRoleList);
            // A non-200 history code returns 210 before any change event is raised, so events only
            // follow a successful save.
            if (!"200".equals(hisResponse.getCode())) {
                return ApiResult.toMap(ApiResult.fail("his save fail", "210"));
            }
            // Change events are built from the versions in the history response, using the add
            // scene, the add change type and the new-operation constants.
            ProjRoleChangeEvent.getInstance().handleProRoleEventByHisResponse(hisResponse,
                    PR_CHANGE_SCENE_ADD, PR_CHANGE_TYPE_ADD, CHANGE_OPERATE_NEW, 0L);
            apiResult = ApiResult.success("success");
            LOG.info("addProjectRole success");
        } catch (Exception e) {
            apiResult = ApiResult.fail("server error", "500");
            LOG.error(String.format("addProjectRole error: %s", e));
        }

        return ApiResult.toMap(apiResult);
    }

    /**
     * 更变项目角色状态
     *
     * @param opType            0 禁用
     * @param projectRoleIdList 项目角色id列表
     * @param effDt             生效时间
     * @return 操作结果
     */
    public Map<String, Object> changeProjectRoleStatus(String opType, List<Long> projectRoleIdList, Date effDt) {
        LOG.info(String
                .format("changeProjectRoleStatus request param. opType: %s, projectRoleIdList: %s, effDt: %s", opType,
                        projectRoleIdList, effDt));
        ApiResult apiResult;
        try {
            if (CollectionUtils.isEmpty(projectRoleIdList)) {
                apiResult = ApiResult.fail("null or empty param not allowed", "201");
                return ApiResult.toMap(apiResult);
            }
            // Only opType "0" (disable) is supported, so "1" returns 202; the empty-list check
            // runs first, so an empty list with a bad opType reports 201.
            if (!"0".equals(opType)) {
                apiResult = ApiResult.fail("unsupported operation type", "202");
                return ApiResult.toMap(apiResult);
            }
            List<DynamicObject> projectRoleList = getProjectRole4Disable(projectRoleIdList, effDt);
            // 设置数据的前后id
            WorkRoleNewHisUtils.setNewId(projectRoleList);
            HisResponse<VersionChangeRespData> hisResponse = projectRoleApplication.disableProjectRoles(projectRoleList);

            // The event handler is called before the response code is checked, so it receives
            // failed responses as well as successful ones.
            ProjRoleChangeEvent.handleChangeEvent(hisResponse, CHANGE_TYPE_DISABLE, CHANGE_OPERATE_DISABLE,
                    PR_CHANGE_SCENE_DISABLE, 0L);

            // A 200 code gives success; any other code gives 210, and the history message is
            // logged.
            if ("200".equals(hisResponse.getCode())) {
                apiResult = ApiResult.success("success");
                LOG.info("changeProjectRoleStatus success");
            } else {
                apiResult = ApiResult.fail("fail", "210");
                LOG.error(String.format("changeProjectRoleStatus operation fail: %s", hisResponse.getMessage()));
            }
        } catch (Exception e) {
            apiResult = ApiResult.fail("server error", "500");
            LOG.error(String.format("changeProjectRoleStatus error: %s", e));
        }
        return ApiResult.toMap(apiResult);
    }

    /**
     * 项目组有变化时，同步变更项目角色。
     *
     * @param projectTeamList 项目组数据
     * @return 操作结果
     */
    @Override
    public Map<String, Object> changeProjectRoleOrg(List<DynamicObject> projectTeamList) {
        // Opens a new transaction through TX.requiresNew; try-with-resources closes the handle on
        // every return path, including the early return for empty input.
        try (TXHandle txHandle = TX.requiresNew()) {
            ApiResult apiResult;
            try {
                // A null or empty team list is reported as success without changing any data.
                if (!CollectionUtils.isEmpty(projectTeamList)) {
                    HisResponse<VersionChangeRespData> response =
                            projectRoleApplication.changeProjectRoleByProjectTeam(projectTeamList);
                    // A non-200 response becomes a failure result without marking rollback; only a
                    // thrown exception marks it.
                    if (!"200".equals(response.getCode())) {
                        apiResult = ApiResult.fail("his save fail");
                    } else {
                        apiResult = ApiResult.success(null);
                    }
                    // Copied into a local because the log message is built in a lambda, which
                    // needs an effectively final variable.
                    boolean success = apiResult.getSuccess();
                    LogHelper.infoIfEnable(LOG, () -> String.format("changeProjectRoleByProjectTeam success: %s",
                            success));
                } else {
                    LogHelper.infoIfEnable(LOG, () -> "changeProjectRoleByProjectTeam success with empty params");
                    return ApiResult.toMap(ApiResult.success(null));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                apiResult = ApiResult.fail("server error");
                LOG.error(String.format("changeProjectRoleStatus error: %s", e));
            }
            return ApiResult.toMap(apiResult);
        }
    }

    /**
     * 获取要禁用的项目角色数据，以传入的生效日期作为禁用时间
     *
     * @param projectRoleIdList 一项或多项目角色的id列表
     * @param effDt             生效日期
     * @return 项目角色列表
     */
    private List<DynamicObject> getProjectRole4Disable(List<Long> projectRoleIdList, Date effDt) {
        // Ids pass through a HashSet first, so duplicates load each role once.
        DynamicObject[] projectRoles =
                CommonQueryRepository.getInstance().loadDyById("hbpm_projectroles",
                        new HashSet<>(projectRoleIdList));
        // Each loaded role is mapped through versionAt with the effective date, and the resulting
        // list is passed through getDy4ChgProp to build the objects that will be changed.
        List<DynamicObject> projectRoleList = WorkRoleNewHisUtils.getDy4ChgProp(Arrays.stream(projectRoles)
                .map(projectRole -> WorkRoleNewHisUtils.versionAt(projectRole, effDt)).collect(Collectors.toList()));

        // Every object gets bsed set to the effective date and enable set to "0", so the disabled
        // state starts on that date.
        for (DynamicObject projectRole : projectRoleList) {
            projectRole.set("bsed", effDt);
            projectRole.set("enable", "0");
        }
        return projectRoleList;
    }

    /**
     * 打印request输入参数
     *
     * @param projectRoleList 项目角色列表
     * @param keyString       日志标识
     */
    private void logProjectRole(List<DynamicObject> projectRoleList, String keyString) {
        // A null or empty list is logged as it is; otherwise only the listed fields of each role
        // are turned into maps for the log.
        if (CollectionUtils.isEmpty(projectRoleList)) {
            LOG.info(String.format("%s request param. projectRoleList : %s", keyString, projectRoleList));
        } else {
            List<Map<String, String>> result =
                    DynamicObjectLogHelper.convertDynamicObject2Map(projectRoleList,
                            new String[]{"id", "number", "isdutypers", "superroles", "projteam", "bsed", "bsled"});
            LOG.info(String.format("%s request param. projectRoleList : %s", keyString, result));
        }
    }

    /**
     * 功能描述：查询生效状态
     *
     * @param list 前置系统角色id和生效时间
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     **/
    @Override
    public List<Map<String, Object>> getInfoByIdAndTime(List<Map<String, Object>> list) {
        // Request ids are matched against boid, so the caller passes business ids; each request id
        // must be a Long for the equals test below to match the row's boid.
        Set<Object> ids = list.stream().map(s -> s.get(PROJECT_ROLE_ID)).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("boid", "in", ids);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectroles");
        String select = String.join(",", "boid", "bsed", "bsled", "enable");
        // iscurrentversion = 0 together with the history-status filter restricts the query to
        // history versions, which carry the bsed/bsled validity ranges.
        QFilter notCurrentVersion = new QFilter("iscurrentversion", "=", "0");
        DynamicObject[] projects = helper.queryOriginalArray(select, new QFilter[]{idFilter, notCurrentVersion, Q_FILTER_HIS_DATA_STATUS});
        List<Map<String, Object>> projectRetList = new ArrayList<>();
        list.forEach(item -> {
            Date checkTime = (Date) item.get(CHECK_TIME);
            Map<String, Object> map = new HashMap<>(8);
            DynamicObject object = null;
            for (DynamicObject f : projects) {
                // Takes the first row with the same boid whose range holds checkTime, with both
                // ends inclusive: for a version with bsed on day 1 and bsled on day 10, a
                // checkTime on day 10 matches and one on day 11 does not.
                if (item.get(PROJECT_ROLE_ID).equals(f.getLong("boid")) &&
                        !checkTime.before(f.getDate("bsed")) && !f.getDate("bsled").before(checkTime)) {
                    object = f;
                    break;
                }
            }
            // Items with no matching version are dropped, so the result can be shorter than the
            // request and is not aligned with it by index.
            if (object != null) {
                map.put(PROJECT_ROLE_ID, object.getLong("boid"));
                map.put("projectRoleEnableStatus", object.getString("enable"));
                map.put("startDate", object.getDate("bsed"));
                map.put("endDate", object.getDate("bsled"));
                map.put(CHECK_TIME, item.get(CHECK_TIME));
                map.put("msgCode", 200);
                map.put("msgInfo", "success");
                projectRetList.add(map);
            }
        });
        return projectRetList;
    }

    /**
     * 功能描述：根据项目组id查询项目组下项目角色的数量
     *
     * @param projectGroupIds 项目组id
     * @param queryDate       查询日期
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.String>>
     **/
    @Override
    public List<Map<String, String>> getCountByProjectId(List<Long> projectGroupIds, Date queryDate) {
        // Counts only history versions in force on queryDate (bsed <= queryDate <= bsled) that
        // also pass the history-status and enable filters.
        QFilter qFilterIsNotCurrentVersion = new QFilter("iscurrentversion", "=", "0");
        //idFilter
        QFilter idFilter = new QFilter("projteam.id", "in", projectGroupIds);
        //生效时间过滤
        QFilter effDateFilter = new QFilter("bsed", "<=", queryDate).and(new QFilter("bsled", ">=", queryDate));
        String select = String.join(",", "projteam.id", "isdutypers", "name");

        DynamicObject[] projectRoles = projectRoleHelper.queryOriginalArray(select, new QFilter[]{idFilter, qFilterIsNotCurrentVersion, effDateFilter, Q_FILTER_HIS_DATA_STATUS, Q_FILTER_ENABLE});
        // 项目组下项目角色个数
        Map<Long, Long> projIdCountMap = Arrays.stream(projectRoles).collect(
                Collectors.groupingBy(s -> s.getLong("projteam.id"), Collectors.counting()));
        // Joins, with commas, the names of the roles flagged isdutypers in each team: a team with
        // three roles, two of them named A and B and flagged, gives roleCount "3" and mainHeadRole
        // "A,B".
        Map<Long, String> projIdNameMap = Arrays.stream(projectRoles).filter(s -> s.getBoolean("isdutypers"))
                .collect(Collectors.groupingBy(s -> s.getLong("projteam.id"), Collectors.mapping(m -> m.getString("name"), Collectors.joining(","))));
        List<Map<String, String>> retList = new ArrayList<>();
        projIdCountMap.keySet().forEach(s -> {
            Map<String, String> map = new HashMap<>(16);
            map.put("projectGroupId", s.toString());
            map.put("roleCount", projIdCountMap.get(s).toString());
            // mainHeadRole is null for a team that has roles but none flagged isdutypers.
            map.put("mainHeadRole", projIdNameMap.get(s));
            retList.add(map);
        });
        return retList;
    }

    /**
     * 功能描述：变更项目角色的上级角色
     *
     * @param list param
     * @return boolean
     **/
    @Override
    public Boolean changeParentRole(List<Map<String, Long>> list) {
        // Collects the versions to announce across every item; messages are only sent after the
        // loop ends with no early return.
        List<DynamicObject> hisRetDataList = new ArrayList<>(16);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (Map<String, Long> roleMap : list) {
                    Long projectId = roleMap.get("projectId");
                    Long newParentId = roleMap.get("newParentId");
                    // The same timestamp is used as both bsed and createtime of the new version.
                    Date now = new Date();
                    HRBaseServiceHelper workRoleHelper = new HRBaseServiceHelper("hbpm_workroleshr");
                    // The new parent must be exactly one current, enabled work role that is main
                    // person in charge of the newParentId org. Zero or several such roles roll
                    // back the whole batch, including items already saved in this transaction, and
                    // return false.
                    QFilter prjFilter = new QFilter("adminorg", "=", newParentId);
                    QFilter dutyFilter = new QFilter("mainpeoincharge", "=", "1");
                    DynamicObject[] parentDutyRoles = workRoleHelper.queryOriginalArray("id", new QFilter[]{prjFilter, dutyFilter, FILTER_IS_CURRENT_VERSION, Q_FILTER_ENABLE});
                    if (parentDutyRoles.length != 1) {
                        txHandle.markRollback();
                        return false;
                    }
                    List<DynamicObject> newDyList = Lists.newArrayListWithExpectedSize(list.size());
                    HRBaseServiceHelper projectRoleHelper = new HRBaseServiceHelper("hbpm_projectroles");
                    // Loads the current responsible (isdutypers) role of the project team; if
                    // there is none, the batch is rolled back and false is returned.
                    QFilter idFilter = new QFilter("projteam", "=", projectId).and(FILTER_IS_CURRENT_VERSION);
                    idFilter.and(new QFilter("isdutypers", "=", true));
                    DynamicObject dbObject = projectRoleHelper.loadDynamicObject(idFilter);
                    if (dbObject == null) {
                        txHandle.markRollback();
                        return false;
                    }
                    // Builds a new version as a copy of the current one, with the parent role as
                    // superroles, a freshly generated id and bsed set to now; boid is kept by the
                    // copy.
                    DynamicObject newDy = projectRoleHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(dbObject, newDy);
                    newDy.set("superroles", parentDutyRoles[0].getLong("id"));
                    newDy.set("superroles_id", parentDutyRoles[0].getLong("id"));
                    newDy.set("id", ORM.create().genLongId("hbpm_projectroles"));
                    newDy.set("bsed", now);
                    newDy.set("createtime", now);
                    newDyList.add(newDy);
                    // ---------------------保存数据
                    HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
                    // Saved as a new version of hbpm_projectroles through the history-model
                    // controller with atomicTrans set to false, inside the transaction this method
                    // opened.
                    hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
                    hisVersionParamBo.setEntityNumber("hbpm_projectroles");
                    hisVersionParamBo.setAtomicTrans(false);
                    hisVersionParamBo.setHisDyns(newDyList.toArray(new DynamicObject[0]));
                    HisResponse<VersionChangeRespData> hisResponse = HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
                    // ---------------------获取到行政关系变更数据，并更改数据，调用application，保存数据
                    //给角色的行政关系设置上级角色
                    List<Long> boIds = Collections.singletonList(newDy.getLong("boid"));
                    DynamicObject[] administrativeRelations = ReportingrelationQueryRepository.getInstance().queryAdministrativeRelationByDutyRoleIds(boIds);
                    DynamicObject adRelation = administrativeRelations[0];
                    adRelation.set("parent", newDy.getLong("superroles"));
                    adRelation.set("parent_id", newDy.getLong("superroles"));
                    ReportingRelationServiceApplicationImpl reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();
                    reportingRelationServiceApplication.changeReportRelationsProp("2", Collections.singletonList(adRelation));
                    // ---------------------发MQ
                    DynamicObject[] newDynamicObjects = hisResponse.getData().getNewDynamicObjects();
                    Arrays.stream(newDynamicObjects).filter(dyn -> !dyn.getBoolean("iscurrentversion")).forEach(s->{
                        s.set("changetype", CHANGE_TYPE_INFO);
                        hisRetDataList.add(s);
                    });
                    // 事件
                    ProjRoleChangeEvent.handleChangeEvent(hisResponse, CHANGE_TYPE_INFO, CHANGE_OPERATE_INFO, PR_CHANGE_SCENE_UPDATE, 0L);
                }
            } catch (Exception e) {
                // Any exception rolls back all items and returns false without sending messages.
                txHandle.markRollback();
                LOG.error(String.format("changeParentRole error: %s", e));
                return false;
            }
        }
        // Messages are built and sent only after the transaction handle has closed.
        List<Map<String, Object>> msgMapList = new ArrayList<>(16);
        PRJRoleUtils.assemblyProRoleMsgParams(hisRetDataList, msgMapList);
        // 发送项目角色变更消息
        PRJRoleUtils.proRoleUpSendMsg(msgMapList, null);
        return true;
    }

    /**
     * 功能描述：根据版本ID获取项目角色版本信息
     *
     * @param curProRoleId  当前的项目角色
     * @param oldMainDutyVid 变更前主责人所属的项目角色
     * @return 版本信息结果
     **/
    @Override
    public HrApiResponse<Object> getProRoleVersionInfo(Long curProRoleId, Long oldMainDutyVid) {
        // Uses the {} placeholder form of the logger with both ids.
        logger.info("ProjectRoleServiceImpl.getProRoleVersionInfo curProRoleId={},oldMainDutyVid={}",curProRoleId, oldMainDutyVid);
        Map<Long, Map<String, Map<String, Object>>> dataMap = null;
        // Only KDBizException is caught, giving a 500 failure that carries the exception message;
        // other exceptions propagate to the caller.
        try{
            dataMap = ProjectRoleApplicationImpl.getInstance().getProRoleVersionInfoByVid(curProRoleId, oldMainDutyVid);
        }catch (KDBizException e){
            logger.error("ProjectRoleServiceImpl.getProRoleVersionInfo is exception",e);
            return HrApiResponse.fail("500", e.getMessage());
        }

        return HrApiResponse.success(dataMap);
    }

}
