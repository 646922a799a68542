/*
 * Answers batch queries about positions for other services: current data, historical versions at a
 * date, version ranges, reporting relations, child positions, organisation leader positions and
 * job level and grade ranges. Each public method checks its input first, then queries the
 * position, reporting relation, work role and standard position repositories in batches.
 * Organisation and job history come from remote HR services, and the class merges the rows into
 * plain maps keyed by boid or id. Every public method except queryJobLevelAndJobGradeByPositionIds
 * returns the code/ErrMsg/data envelope from buildSuccessResult. No state is kept between calls
 * except the static logger, so the methods can be called in any order.
 */
package kd.hr.hbpm.mservice;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbpm.mservice.api.IPositionService;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;
import kd.hrmp.hbpm.business.utils.JobLevelAndJobGradeUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.model.ReportHisLoopCheckEntity;

/**
 * @Description 组织职位信息查询服务
 */
public class PositionServiceImpl implements IPositionService {

    /**
     * Static logger shared by all instances; only queryPositionHisVersion and
     * queryJobLevelGradeRangeAndScm write to it, recording their parameters, remote results and
     * outcome.
     */
    private static final Log LOGGER = LogFactory.getLog(PositionServiceImpl.class);

    /**
     * Position rows are fetched by id and mapped position id to workrole id. The reporting
     * relations whose role is one of those workroles are then fetched in one batch and grouped by
     * role. buildMap attaches to each position the list for its own workrole. Unlike most methods
     * here, the id list has no upper size limit.
     */
    @Override
    public Map<String, Object> queryPosition(List<Long> positionIdList) {
        if (CollectionUtils.isEmpty(positionIdList)) {
            return buildSuccessResult(201, "positionids is empty", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryPositionInfo(positionIdList);

        // Keyed by position id, so a repeated id keeps only the last workrole read; the values may
        // repeat when positions share a workrole and are passed to the repository as they are.
        Map<Long, Long> relatedMap = Maps.newHashMapWithExpectedSize(positionDyns.length);
        Arrays.stream(positionDyns).forEach(dyn -> relatedMap.put(dyn.getLong("id"), dyn.getLong("workrole")));
        Collection<Long> workrolesIdList = relatedMap.values();
        List<DynamicObject> workRoleDyns = ReportingrelationQueryRepository.getInstance()
                .queryReportRelationPartialInfo(workrolesIdList);
        // Turns the relation rows into workrole id to relation list, which buildMap reads through
        // relatedMap to find a position's relations.
        Map<Long, List<Map<String, Object>>> workRolesMap = getWorkRolesMap(workRoleDyns);

        // This is the only call that passes buildMapOnly false, so it is the only caller whose
        // output gains a reportRelation key.
        List<Map<String, Object>> maps = buildMap(positionDyns, workRolesMap, relatedMap, false);
        return buildSuccessResult(200, "", maps);
    }


    /**
     * Returns job level and grade data for up to 2000 positions. An empty list gives code 201 and
     * an oversized list gives 202. The success envelope is built by JobLevelAndJobGradeUtil rather
     * than buildSuccessResult.
     */
    @Override
    public Map<String, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> positionIdList) {
        if (CollectionUtils.isEmpty(positionIdList)) {
            return buildSuccessResult(201, "positionids is empty", null);
        }
        if (positionIdList.size() > 2000) {
            return buildSuccessResult(202, "positionids is must be less than 2000", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance()
                .queryPositionJobLevelAndJobGrade(positionIdList);
        return JobLevelAndJobGradeUtil.queryStdPostionOrPositionLevelAndGrade(positionDyns);
    }


    /**
     * 获取工作角色和报告关系的对应关系，key：工作角色id，value：报告关系列表
     *
     * @param workRoleDyns
     * @return 工作角色和报告关系的对应关系
     */
    private Map<Long, List<Map<String, Object>>> getWorkRolesMap(List<DynamicObject> workRoleDyns) {
        // Groups relation rows by their role field. For example, rows (id 1, role 7), (id 2, role
        // 7) and (id 3, role 9) become {7: [map of row 1, map of row 2], 9: [map of row 3]}. Each
        // map keeps only id, reportingtype and parent, and empty input gives an empty map.
        Map<Long, List<DynamicObject>> workRoleIdDynMap = workRoleDyns.stream().collect(Collectors.groupingBy(dyn -> dyn
                .getLong("role")));
        Set<Long> workRoleIdSet = workRoleIdDynMap.keySet();
        Map<Long, List<Map<String, Object>>> workRolesMap = Maps.newHashMapWithExpectedSize(workRoleIdSet.size());

        workRoleIdSet.stream().forEach(workRoleId -> {
            List<DynamicObject> workRoleDynList = workRoleIdDynMap.get(workRoleId);
            List<Map<String, Object>> workRoleMapList =
                    Lists.newArrayListWithExpectedSize(workRoleDynList.size());

            workRoleDynList.forEach(dyn -> {
                Map<String, Object> workRoleMap = Maps.newHashMap();
                workRoleMap.put("id", dyn.getLong("id"));
                workRoleMap.put("reportingtype", dyn.getLong("reportingtype"));
                workRoleMap.put("parent", dyn.getLong("parent"));
                workRoleMapList.add(workRoleMap);
            });

            workRolesMap.put(workRoleId, workRoleMapList);
        });
        return workRolesMap;
    }

    /**
     * 用动态对象构建返回值Map
     *
     * @return 返回值Map
     */
    private static List<Map<String, Object>> buildMap(DynamicObject[] maindyns,
                                                      Map<Long, List<Map<String, Object>>> workRolesMap,
                                                      Map<Long, Long> relatedMap, boolean buildMapOnly) {
        // Copies every property of each row into a map keyed by property name. A null or empty
        // array yields an immutable empty list, which the callers here only iterate. With
        // buildMapOnly true the two lookup maps are never read, which is why most callers pass
        // null for both.
        if (PositionUtils.isArrayEmpty(maindyns)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> lists = Lists.newArrayListWithExpectedSize(maindyns.length);
        for (DynamicObject dyn : maindyns) {
            // The property set comes from each row's own entity type, so the output keys follow
            // whatever fields the repository query selected.
            DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(properties.size());
            for (IDataEntityProperty property : properties) {
                Object value = dyn.get(property);
                // When the id property is reached, the row's workrole is found through relatedMap
                // and that workrole's relation list is stored. The list is stored even when it is
                // null, so every position from queryPosition carries a reportRelation key.
                if (!buildMapOnly && property.getName().equals("id")) {
                    Long workRoleId = relatedMap.get(value);
                    map.put("reportRelation", workRolesMap.get(workRoleId));
                }
                // Null properties are left out, so a missing key and a null value mean the same to
                // consumers of these maps.
                if (Objects.nonNull(value)) {
                    map.put(property.getName(), value);
                }
            }
            lists.add(map);
        }
        return lists;
    }

    /**
     * @param code   返回码
     * @param ErrMsg 错误信息
     * @param data   返回数据
     * @return 返回的Map对象
     */
    private static Map<String, Object> buildSuccessResult(int code, String ErrMsg, Object data) {
        // Builds the three-key envelope used for both outcomes. Code 200 carries data and an empty
        // message; 201 and 202 carry a message with null data. queryPositionHisVersion is the
        // exception: its early returns can carry a non-null message with code 201 and null data.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("code", code);
        result.put("ErrMsg", ErrMsg);
        result.put("data", data);
        return result;
    }

    /**
     * Returns the current leader positions of the given organisations as plain property maps, with
     * no reporting relations attached.
     */
    @Override
    public Map<String, Object> queryOrgLeaderPosition(List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return buildSuccessResult(201, "orgid is empty", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryOrgLeaderPosition(orgIds);
        return buildSuccessResult(200, "", buildMap(positionDyns,
                null,
                null, true));
    }

    /**
     * Same as queryOrgLeaderPosition but at a past point in time. The checks run in order:
     * organisation ids, then date, then the future-date check, and each failure returns code 201.
     */
    @Override
    public Map<String, Object> queryOrgLeaderPositionHis(List<Long> orgIds, Date date) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return buildSuccessResult(201, "orgid is empty", null);
        }
        if (date == null) {
            return buildSuccessResult(201, "date is empty", null);
        }
        // The date is compared with the moment of the call; dates that dayAfter reports as later
        // than now are rejected.
        if (HRDateTimeUtils.dayAfter(date, new Date())) {
            return buildSuccessResult(201, "date cannot be greater than the current " +
                    "time", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryOrgLeaderPositionHis(orgIds, date);
        return buildSuccessResult(200, "", buildMap(positionDyns, null, null, true));
    }

    /**
     * Positions that do not exist are listed under notexistIds. The rest are resolved to their
     * versions valid on the date, with parent, organisation, reporting relation and job history
     * attached under hisdata.
     */
    @Override
    public Map<String, Object> queryPositionHis(List<Long> positionIdList, Date date) {
        // The date is truncated to the day before validation, so the time of day never affects the
        // future-date check or the repository queries.
        date = HRDateTimeUtils.truncateDate(date);
        String errMsg = checkParams(positionIdList, date);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            return buildSuccessResult(201, errMsg, null);
        }

        // Existence is tested against boid, so the ids passed in are treated as business object
        // ids, not version ids.
        List<Long> notExistIds = notExistIds(positionIdList);

        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("notexistIds", notExistIds);
        data.put("hisdata", null);
        // Works on a copy so the caller's list is untouched. removeAll drops every occurrence of
        // each missing id, so duplicates of an existing id stay.
        List<Long> positionIds = new ArrayList<Long>(positionIdList);
        positionIds.removeAll(notExistIds);
        // When every id is missing, hisdata keeps its explicit null rather than an empty list.
        if (positionIds.size() > 0) {
            List<Map<String, Object>> hisdata = getPositionHis(positionIds, date);
            data.put("hisdata", hisdata);
        }

        return buildSuccessResult(200, "", data);
    }

    /**
     * 判断入参日期
     *
     * @param date 查询日期
     * @return 错误信息
     */
    private String checkParams(List<Long> positionIdList, Date date) {
        // Returns the message of the first rule broken, or an empty string when all pass. The
        // rules are a non-empty list of at most 500 ids and a non-null date not later than now.
        // queryAllChildPositionHis uses the same checks.
        if (CollectionUtils.isEmpty(positionIdList)) {
            return "positionid is empty";
        }
        if (positionIdList.size() > 500) {
            return "positionid cannot exceed 500";
        }

        if (date == null) {
            return "date is empty";
        }
        if (HRDateTimeUtils.dayAfter(date, new Date())) {
            return "date cannot be greater than the current time";
        }
        return "";
    }

    /**
     * 获取不存在的id
     *
     * @param positionIdList
     * @return 不存在的id
     */
    private List<Long> notExistIds(List<Long> positionIdList) {
        // For example, input [5, 6, 6] with existing boids [5] returns [6, 6]: duplicates are
        // reported once per occurrence and input order is kept. contains is a linear scan, so the
        // cost grows with input size times rows found.
        List<Long> notExist = Lists.newArrayListWithExpectedSize(positionIdList.size());
        DynamicObject[] positionDyns =
                PositionQueryRepository.getInstance().queryPositionExist(positionIdList);
        List<Long> existBoidS = Arrays.stream(positionDyns)
                .map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        for (Long id : positionIdList) {
            if (!existBoidS.contains(id)) {
                notExist.add(id);
            }
        }
        return notExist;
    }

    /**
     * 获取职位历史信息
     *
     * @param positionIds 职位id列表
     * @param date        查询日期
     * @return 职位历史信息
     */
    private List<Map<String, Object>> getPositionHis(List<Long> positionIds, Date date) {
        // Loads the position versions valid on the date, then resolves all related history in four
        // batch lookups instead of one per position. The lookups are organisation versions, parent
        // position versions, reporting relations with their parent role versions, and the four job
        // fields. The results are then merged into each position's map.
        DynamicObject[] positionhis =
                PositionQueryRepository.getInstance().queryPositionHisInfo(positionIds, date);
        List<Long> parentids = Lists.newArrayListWithExpectedSize(positionIds.size());
        List<Long> workroleids = Lists.newArrayListWithExpectedSize(positionIds.size());
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(positionIds.size());
        // These four field paths each drive one remote history call and three output keys. For
        // example, job.jobseq produces job.jobseqVid, job.jobseqVname and job.jobseqVnumber.
        List<String> jobFields = new ArrayList<>(Arrays.asList("job", "job.jobseq", "job.jobfamily", "job.jobclass"));
        Map<String, String> jobMethodNameMap = initJobMethodNameMap();
        // Sized for four job fields per position; only a capacity hint.
        Map<String, Map<String, Object>> jobfieldParamsMap = Maps.newHashMapWithExpectedSize(4 * positionIds.size());
        // One pass gathers every id needed by the batch lookups, with one entry per row, so
        // repeated values are sent as they are.
        for (DynamicObject position : positionhis) {
            long parentid = position.getLong("parent");
            parentids.add(parentid);
            long workrole = position.getLong("workrole");
            workroleids.add(workrole);
            long adminorg = position.getLong("adminorg");
            orgIds.add(adminorg);
            for (String jobField : jobFields) {
                initJobFieldParams(position, jobField, date, jobfieldParamsMap);
            }
        }
        // Each helper returns a map keyed by boid (or workrole) so the merge loop below can match
        // by value.
        Map<Long, Long> orghisMap = handleOrgHis(orgIds, date);
        Map<Long, Long> parenthisMap = handleParentPositionHis(parentids, date);
        Map<Long, List<Map<String, Object>>> relationhisMap = handleRelationHis(workroleids, date);
        Map<String, Map<Long, Map<String, Object>>> jobfieldhisAllMap =
                handleJobFieldHis(jobFields, jobfieldParamsMap, jobMethodNameMap);
        // 结果集
        List<Map<String, Object>> positionMapList = buildMap(positionhis, null, null, true);

        for (Map<String, Object> positionMap : positionMapList) {
            // Looks up by the values buildMap stored under parent, adminorg and workrole; if
            // nothing matches, the new key holds null.
            positionMap.put("parentVid", parenthisMap.get(positionMap.get("parent")));
            positionMap.put("adminorgVid", orghisMap.get(positionMap.get("adminorg")));
            positionMap.put("reportRelation", relationhisMap.get(positionMap.get("workrole")));
            for (String jobField : jobFields) {
                Map<Long, Map<String, Object>> jobfieldhisMap = jobfieldhisAllMap.get(jobField);
                // handleJobFieldHis puts a map for every field, so jobfieldhisMap is never null
                // here; only the per-boid entry can be missing.
                Map<String, Object> resultMap = jobfieldhisMap.get(positionMap.get(jobField));
                // A missing or empty history entry sets all three job outputs for the field to
                // null together.
                positionMap.put(jobField + "Vid", CollectionUtils.isEmpty(resultMap) ? null : resultMap.get("id"));
                positionMap.put(jobField + "Vname", CollectionUtils.isEmpty(resultMap) ? null : resultMap.get("name"));
                positionMap.put(jobField + "Vnumber", CollectionUtils.isEmpty(resultMap) ? null : resultMap.get("number"));
            }
            // workrole is dropped after it has been used to fetch reportRelation, so the returned
            // map exposes the relations rather than the raw workrole id.
            positionMap.remove("workrole");
        }
        return positionMapList;
    }

    /**
     * 初始化 job下各个字段组装参数
     *
     * @param position          动态实体
     * @param fieldName         属性名称
     * @param date              搜索日期
     * @param jobfieldParamsMap 属性对应的参数Map
     */
    private void initJobFieldParams(DynamicObject position, String fieldName, Date date, Map<String, Map<String,
            Object>> jobfieldParamsMap) {
        // Appends this position's value for the field to that field's boidList, creating the
        // params map and list on first use. For example, after three positions, job's boidList
        // holds three values and time holds the query date. Repeated values are kept.
        long fieldValue = position.getLong(fieldName);
        Map<String, Object> params = jobfieldParamsMap.get(fieldName);
        if (params == null) {
            params = Maps.newHashMapWithExpectedSize(2);
        }
        List<Long> boidList = (List<Long>) params.get("boidList");
        if (boidList == null) {
            boidList = Lists.newArrayListWithExpectedSize(100);
        }
        boidList.add(fieldValue);
        params.put("boidList", boidList);
        // time is rewritten with the same date on every call; one value serves the whole batch.
        params.put("time", date);
        jobfieldParamsMap.put(fieldName, params);
    }

    /**
     * Maps each job field path to the remote method that returns its history. The keys must match
     * the jobFields strings exactly, or the remote call gets a null method name.
     */
    private Map<String, String> initJobMethodNameMap() {
        Map<String, String> jobFieldMethodName = Maps.newHashMapWithExpectedSize(4);
        jobFieldMethodName.put("job", "selectJobHisinfo");
        jobFieldMethodName.put("job.jobseq", "selectSeqHisinfo");
        jobFieldMethodName.put("job.jobfamily", "selectFamHisinfo");
        jobFieldMethodName.put("job.jobclass", "selectClassHisinfo");
        return jobFieldMethodName;
    }

    /**
     * 获取组织的历史版本
     *
     * @param orgIds 组织id列表
     * @param date   搜索日期
     * @return 组织历史版本
     */
    private Map<Long, Long> handleOrgHis(List<Long> orgIds, Date date) {
        // Asks the remote organisation service for the versions of the given organisations at the
        // date. Only the values of the returned map are read, each supplying id and vid, which are
        // cast to Long.
        Map<String, Map<String, Object>> orghis =
                (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{orgIds, date});
        Map<Long, Long> orghisMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        // A null reply leaves the map empty, so every adminorgVid becomes null instead of failing
        // the whole query.
        if (orghis == null) {
            return orghisMap;
        }
        for (Map<String, Object> org : orghis.values()) {
            orghisMap.put((Long) org.get("id"), (Long) org.get("vid"));
        }
        return orghisMap;
    }

    /**
     * 处理父节点的历史版本id
     *
     * @param parentids 父节点boid
     * @param date      搜索日期
     * @return 父节点的历史版本id
     */
    private Map<Long, Long> handleParentPositionHis(List<Long> parentids, Date date) {
        // Maps parent boid to the id of its version valid on the date. Collectors.toMap throws
        // IllegalStateException on a repeated key, so the repository must return at most one row
        // per boid.
        DynamicObject[] parenthis = PositionQueryRepository.getInstance().queryPositionHisId(parentids, date);
        return Arrays.stream(parenthis).collect(
                Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("id")));
    }

    /**
     * 处理报告关系
     *
     * @param workroleids 隶属岗位的boid
     * @param date        搜索日期
     * @return Key：岗位boid；value：汇报关系列表
     */
    private Map<Long, List<Map<String, Object>>> handleRelationHis(List<Long> workroleids, Date date) {
        // Loads the reporting relations of the given workroles at the date. It then resolves each
        // relation's parent role to its version id and returns the relations grouped by role.
        DynamicObject[] relationhis =
                ReportingrelationQueryRepository.getInstance().queryRelationhis(workroleids, date);
        // Parent roles of every relation, sent as one batch to the work role history query.
        List<Long> parentroleids = Arrays.stream(relationhis)
                .map(dy -> dy.getLong("parent")).collect(Collectors.toList());
        DynamicObject[] workrolehis = WorkRoleQueryRepository.getInstance().queryWorkroleHis(parentroleids, date);
        // Parent role boid to version id, again requiring one row per boid for toMap.
        Map<Long, Long> workrolehisMap = Arrays.stream(workrolehis)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("id")));

        // 获取LIst<Map>
        List<Map<String, Object>> relationMapList = buildMap(relationhis, null, null, true);

        Map<Long, List<Map<String, Object>>> roleRelations = Maps.newHashMapWithExpectedSize(workroleids.size());
        List<Map<String, Object>> roleRelationList;

        for (Map<String, Object> relation : relationMapList) {
            // role is read before it is removed below; the cast assumes buildMap stored it as a
            // Long.
            long role = (Long) relation.get("role");
            // 将历史父岗位id设置进父岗位
            relation.put("parentVid", workrolehisMap.get(relation.get("parent")));

            // Relations accumulate per role; for example, two relations with role 7 end up in one
            // list under key 7.
            roleRelationList = roleRelations.get(role);
            if (roleRelationList == null) {
                roleRelationList = Lists.newArrayListWithExpectedSize(4);
            }
            // role is removed because it already serves as the map key.
            relation.remove("role");
            roleRelationList.add(relation);
            roleRelations.put(role, roleRelationList);

        }
        return roleRelations;
    }


    /**
     * 获取job,seq,fam,class的历史信息
     *
     * @param jobFields         四个属性
     * @param jobfieldParamsMap 四个属性的对应查询参数
     * @param jobMethodNameMap  四个属性的方法名
     * @return 四个历史属性中间结果
     */
    private Map<String, Map<Long, Map<String, Object>>> handleJobFieldHis(List<String> jobFields,
                                                                          Map<String, Map<String, Object>> jobfieldParamsMap,
                                                                          Map<String, String> jobMethodNameMap) {
        // Makes one remote call per job field with that field's collected boids and date. It turns
        // each reply into boid to {id, name, number}.
        Map<String, Map<Long, Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(jobFields.size());
        for (String jobField : jobFields) {
            Map<String, Object> params = jobfieldParamsMap.get(jobField);
            Map<String, Object> jobFieldHisRes = Maps.newHashMapWithExpectedSize(8);
            if (params != null) {
                // Only fields that received parameters are queried; otherwise the empty map below
                // stands in and yields no entries.
                jobFieldHisRes = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMHisVerService",
                        jobMethodNameMap.get(jobField), new Object[]{params.get("boidList"), params.get("time")});
            }
            // fieldhisMap：Key:boid value:历史版本信息
            Map<Long, Map<String, Object>> fieldhisMap = Maps.newHashMapWithExpectedSize(jobfieldParamsMap.size());
            // String.valueOf lets both an integer 200 and the string "200" count as success; a
            // null reply or any other code leaves the field's map empty.
            if (jobFieldHisRes != null
                    && HRStringUtils.equals(String.valueOf(jobFieldHisRes.get("code")), "200")) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) jobFieldHisRes.get("data");
                if (data != null) {
                    for (Map<String, Object> map : data) {
                        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
                        // The remote id arrives as a String and is parsed to Long, so a
                        // non-numeric id throws NumberFormatException; boid is cast to Long
                        // directly.
                        resultMap.put("id", Long.valueOf((String) map.get("id")));
                        resultMap.put("name", map.get("name"));
                        resultMap.put("number", map.get("number"));
                        fieldhisMap.put((Long) map.get("boid"), resultMap);
                    }
                }
            }
            // Every field gets an entry, possibly empty, which getPositionHis relies on when it
            // reads the map without a null check.
            result.put(jobField, fieldhisMap);
        }
        return result;
    }


    /**
     * 查询行政组织下的职位信息
     *
     * @param orgIdList 行政组织的id的集合
     * @return
     */
    @Override
    public Map<String, Object> queryPositionByOrgIds(List<Long> orgIdList) {
        // Returns the current positions of the given organisations as plain property maps. An
        // empty list and a list whose elements do not convert to Long each return code 201.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return buildSuccessResult(201, "orgid is empty", null);
        }

        // Generic types are erased at runtime, so the element type is checked by converting the
        // list through JSON.
        if (!checkListType(orgIdList, Long.class)) {
            return buildSuccessResult(201, "wrong parameter type", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryPositionByOrgIds(orgIdList);
        return buildSuccessResult(200, "", buildMap(positionDyns, null, null, true));
    }

    /**
     * 查询行政组织指定时点下的职位信息
     *
     * @param orgIdList 行政组织的id集合
     * @param date      时点
     * @return 返回结果
     */
    @Override
    public Map<String, Object> queryPositionHisByOrgIds(List<Long> orgIdList, Date date) {
        // Returns the positions of the given organisations at a point in time. The date is neither
        // truncated nor checked against the current time here, unlike queryPositionHis.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return buildSuccessResult(201, "orgid is empty", null);
        }
        if (date == null) {
            return buildSuccessResult(201, "date is empty", null);
        }

        if (!checkListType(orgIdList, Long.class)) {
            return buildSuccessResult(201, "wrong parameter type", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryPositionHisByOrgIds(orgIdList, date);
        return buildSuccessResult(200, "", buildMap(positionDyns, null, null, true));
    }

    /**
     * 根据职位编码、时点获取职位信息
     *
     * @param numberList        职位编码集合，最多支持5000个
     * @param date              时点，时点默认当前日期
     * @return 职位信息
     * Map<String, Object> {
     *      "boid" Long 主键
     *      "id"   Long 版本号
     *      "number" String 职位编码
     *      "name" String 职位名称
     *      "enable" String 启用状态
     *      "firstbsed" Date 主版本生效日期
     * }
     */
    public Map<String, Object> queryPositionHisByNumber(List<String> numberList, Date date) {
        // Accepts up to 5000 numbers and returns for each matching position its boid, version id,
        // number, name, enable flag and first effective date. Oversized and empty lists both
        // return code 201.
        if (CollectionUtils.isEmpty(numberList)) {
            return buildSuccessResult(201, "numberList is empty", null);
        }
        if (numberList.size() > 5000) {
            return buildSuccessResult(201, "numberList more than 5000", null);
        }

        // A null date means today; either way the time of day is cut off before the query.
        Date searchDate = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        DynamicObject[] dyArray = PositionQueryRepository.getInstance()
                .queryPositionHisByNumbers(numberList, searchDate);
        // The first-effective dates are queried by number alone, independent of the search date.
        DynamicObject[] dyFirstBsedArray = PositionQueryRepository.getInstance()
                .queryPositionFirstBsedHisByNumbers(numberList);

        Map<Long, Date> idToFirstBsedMap = new HashMap<>(16);
        // Without a result array the map stays empty and every firstbsed is null; toMap also
        // requires unique boids.
        if (dyFirstBsedArray != null) {
            idToFirstBsedMap = Arrays.asList(dyFirstBsedArray).stream().collect(
                    Collectors.toMap(dy1 -> dy1.getLong("boid"), dy1 -> dy1.getDate("firstbsed")));
        }

        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(dyArray.length);
        for (DynamicObject dy : dyArray) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
            map.put("boid", dy.getLong("boid"));
            map.put("id", dy.getLong("id"));
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("enable", dy.getString("enable"));
            // Looked up by boid, so each version row receives the first effective date of its
            // business object.
            map.put("firstbsed", idToFirstBsedMap.get(dy.getLong("boid")));
            list.add(map);
        }
        return buildSuccessResult(200, "", list);
    }

    /**
     * 查询指定时间段内生效的版本信息
     *
     * @param boIdList  职位boid列表，最大2000，不能为空
     * @param startDate 开始日期，不能为空
     * @param endDate   结束日期，不能为空
     * @return 查询结果，map key：职位boid value：版本列表
     */
    @Override
    public Map<String, Object> queryPositionHisVersion(List<Long> boIdList, Date startDate, Date endDate) {
        // Returns every version of the given positions that takes effect within the date range,
        // grouped by boid. All three parameters are required, the list may hold at most 2000 ids,
        // and each failure returns code 201.
        if (CollectionUtils.isEmpty(boIdList)
                || Objects.isNull(startDate)
                || Objects.isNull(endDate)) {
            String msg = String.format(Locale.ROOT, "queryPositionHisVersion() params must be " +
                    "not empty, startDate: %s, endDate: %s, boIdList: %s, ", startDate, endDate, boIdList);
            LOGGER.info(msg);
            return buildSuccessResult(201, msg, null);
        }
        if (boIdList.size() > 2000) {
            return buildSuccessResult(201, "the data count > 2000", null);
        }
        // The order check compares whole days, so equal start and end days pass; the repository
        // still receives the original, untruncated dates.
        if (HRDateTimeUtils.truncateDate(startDate).after(
                HRDateTimeUtils.truncateDate(endDate))) {
            return buildSuccessResult(201, "startDate must bu less than endDate", null);
        }
        LOGGER.info(String.format(Locale.ROOT,
                "queryPositionHisVersion() params startDate: %s, endDate: %s, boIdList: %s, ", startDate,
                endDate, boIdList));

        DynamicObject[] positionHisVersion = PositionQueryRepository.getInstance()
                .queryPositionHisVersion(boIdList, startDate, endDate);
        // An empty result is reported as code 201 with a message rather than as success with no
        // data.
        if (PositionUtils.isArrayEmpty(positionHisVersion)) {
            return buildSuccessResult(201, "query data is empty", null);
        }

        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(positionHisVersion.length);
        for (DynamicObject dy : positionHisVersion) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("boid", dy.getLong("boid"));
            map.put("id", dy.getLong("id"));
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("enable", dy.getString("enable"));
            map.put("bsed", dy.getDate("bsed"));
            map.put("bsled", dy.getDate("bsled"));
            list.add(map);
        }

        // Groups by boid, keeping query order within each group. For example, two versions of boid
        // 8 and one of boid 9 give {8: [v1, v2], 9: [v3]}.
        Map<Long, List<Map<String, Object>>> result = list.stream().collect(Collectors.groupingBy(map1 -> (Long) map1.get("boid")));
        return buildSuccessResult(200, "", result);
    }


    /**
     * 校验LIst的类型
     *
     * @param list 待验证的List
     * @param T    期望List中具体元素的类型
     * @return true－符合 false－不符合
     */
    private boolean checkListType(List list, Class T) {
        // Serialises the list to JSON and parses it back as the requested class. Any exception
        // during the conversion yields false; otherwise true.
        String listjson = JSONArray.toJSONString(list);
        JSONArray jsonArray = JSONArray.parseArray(listjson);
        try {
            jsonArray.toJavaList(T);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> queryPositionHisByVid(List<Long> idList) {
        // Looks up position versions by their version id (at most 500, code 202 above that). It
        // reports the ids not found and returns the found versions with job, organisation and
        // parent history attached.
        if (CollectionUtils.isEmpty(idList)) {
            return buildSuccessResult(201, "id is empty", null);
        }

        if (idList.size() > 500) {
            return buildSuccessResult(202, "id cannot exceed 500", null);
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryPositionsById(idList);
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        // Fills notexistIds; when nothing was found it also sets hisdata to null, so the early
        // return below still carries both keys.
        putNotExistIds(data, positionDyns, idList);
        if (positionDyns == null || positionDyns.length == 0) {
            return buildSuccessResult(200, "", data);
        }
        // Unlike queryPositionHis, hisdata here holds the entity objects themselves rather than
        // maps.
        List<DynamicObject> hisdata = getPositionHisProp(positionDyns);
        data.put("hisdata", hisdata);

        return buildSuccessResult(200, "", data);
    }

    @Override
    public Map<String, Object> queryPositionHisVersionInfo(List<Long> positionBoIdList, Date date) {
        // Gives one entry per requested boid, in input order: the version valid on the date with
        // its workrole, parent and parent workrole, or flag false when none exists. Duplicate
        // input ids produce duplicate entries.
        if (CollectionUtils.isEmpty(positionBoIdList)) {
            return buildSuccessResult(201, "idList is empty", null);
        }
        if (Objects.isNull(date)) {
            date = new Date();
        }
        // 去掉时分秒
        date = HRDateTimeUtils.truncateDate(date);
        DynamicObject[] positionHisDyns = PositionQueryRepository.getInstance().queryPositionHisInfos(positionBoIdList, date);
        // One version per boid is expected; toMap throws IllegalStateException if the query
        // returns two rows for the same boid.
        Map<Long, DynamicObject> positionBoIdVsDynMap = Arrays
                .stream(positionHisDyns)
                .collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn));
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(positionBoIdList.size());
        for (Long positionBoId : positionBoIdList) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
            map.put("boId", positionBoId);
            DynamicObject positionHisDyn = positionBoIdVsDynMap.get(positionBoId);
            if (Objects.isNull(positionHisDyn)) {
                map.put("flag", false);
            } else {
                map.put("flag", true);
                map.put("id", positionHisDyn.getLong("id"));
                map.put("name", positionHisDyn.getString("name"));
                map.put("number", positionHisDyn.getString("number"));
                map.put("workRoleId", positionHisDyn.getLong("workrole.id"));

                // Parent fields are added only when a parent exists, so consumers must treat
                // parent and parentWorkRoleId as optional.
                DynamicObject parentDyn = positionHisDyn.getDynamicObject("parent");
                if (Objects.nonNull(parentDyn)) {
                    map.put("parent", parentDyn.getLong("id"));
                    map.put("parentWorkRoleId", parentDyn.getLong("workrole.id"));
                }
            }

            list.add(map);
        }
        return buildSuccessResult(200, "", list);
    }

    @Override
    public Map<String, Object> queryChildPositionAndWorkRole(List<Long> positionBoIdList, Date date, Long reportRelationTypeId) {
        // Finds the direct child positions of each position on the date. The path goes through the
        // position's workrole, the reporting relations of the given type whose parent is that
        // workrole, the child roles, and the positions that hold those roles.
        if (CollectionUtils.isEmpty(positionBoIdList)) {
            return buildSuccessResult(201, "idList is empty", null);
        }
        if (Objects.isNull(date)) {
            // Only the default date is truncated; a date given by the caller is passed to the
            // queries with its time of day.
            date = HRDateTimeUtils.truncateDate(new Date());
        }

        if (reportRelationTypeId == null || reportRelationTypeId == 0) {
            // A null or zero relation type falls back to 1010.
            reportRelationTypeId = 1010L;
        }

        DynamicObject[] positionDyns = PositionQueryRepository.getInstance()
                .queryPositionHisInfo(positionBoIdList, date);

        // 职位关联的工作角色boid
        List<Long> workroleIds = Arrays.stream(positionDyns)
                .map(position -> position.getLong("workrole"))
                .collect(Collectors.toList());

        // 根据工作角色的BoID查 汇报关系
        DynamicObject[] reportRelationDyns = ReportingrelationQueryRepository
                .getInstance()
                .queryChildWorkRole(workroleIds, date, reportRelationTypeId);

        // 获取汇报关系下级角色BoID
        List<Long> childWorkRoleIds = Arrays.stream(reportRelationDyns)
                .map(reportRelation -> reportRelation.getLong("role"))
                .collect(Collectors.toList());

        // key为角色BoId，value为下级角色BoId
        Map<Long, Set<Long>> workRoleBoIdToChildWorkRoleBoIdMap = Arrays.stream(reportRelationDyns)
                .collect(Collectors.groupingBy(positionDyn -> positionDyn.getLong("parent"),
                        Collectors.mapping(positionDyn -> positionDyn.getLong("role"), Collectors.toSet())));

        // 从职位表查询出角色对应的职位
        DynamicObject[] childPositionDyns = PositionQueryRepository.getInstance()
                .queryPositionHisInfoByWorkRole(childWorkRoleIds, date);
        // Child role boid to its position; toMap requires each child role to be held by only one
        // position on the date.
        Map<Long, DynamicObject> childWorkRoleIdToPosition = Arrays.stream(childPositionDyns)
                .collect(Collectors.toMap(childPosition -> childPosition.getLong("workrole"),
                        childPosition -> childPosition));

        // 查工作角色对应的版本ID
        DynamicObject[] childWorkRoleDyns = WorkRoleQueryRepository
                .getInstance()
                .queryWorkroleHis(childWorkRoleIds, date);
        // Child role boid to the role's version id on the date, emitted as workroleFId.
        Map<Long, Long> childWorkRoleBoIdToFIdMap = Arrays.stream(childWorkRoleDyns)
                .collect(Collectors.toMap(positionDyn -> positionDyn.getLong("boid"),
                        positionDyn -> positionDyn.getLong("id")));

        Map<Long, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(positionDyns.length);

        for (DynamicObject positionDyn : positionDyns) {
            // Reusing any list already stored lets two rows with the same boid add to one entry
            // instead of replacing it.
            List<Map<String, Object>> dataList = result.get(positionDyn.getLong("boid"));
            if (dataList == null) {
                dataList = new ArrayList<>(10);
            }

            Set<Long> childWorkRoleBoIds = workRoleBoIdToChildWorkRoleBoIdMap.get(positionDyn.getLong("workrole"));

            if (childWorkRoleBoIds != null) {
                for (Long childWorkRoleBoId : childWorkRoleBoIds) {
                    DynamicObject childPosition = childWorkRoleIdToPosition.get(childWorkRoleBoId);
                    // Child roles that no position holds on the date are skipped rather than
                    // reported with empty fields.
                    if (childPosition == null) {
                        continue;
                    }
                    Map<String, Object> data = Maps.newHashMapWithExpectedSize(8);
                    data.put("positonBoId", childPosition.getLong("boid"));
                    data.put("positonFId", childPosition.getLong("id"));
                    Long workroleBoId = childPosition.getLong("workrole");
                    data.put("workroleBoId", workroleBoId);
                    data.put("workroleFId", childWorkRoleBoIdToFIdMap.get(workroleBoId));
                    dataList.add(data);
                }
            }
            // Every position gets an entry, so positions with no children map to an empty list.
            result.put(positionDyn.getLong("boid"), dataList);
        }
        return buildSuccessResult(200, "", result);
    }

    /**
     * Stores the requested ids that match no row's version id. When nothing was found, all ids are
     * stored and hisdata is set to null.
     */
    private void putNotExistIds(Map<String, Object> data, DynamicObject[] positionDyns, List<Long> idList) {
        if (positionDyns == null || positionDyns.length == 0) {
            data.put("notexistIds", idList);
            data.put("hisdata", null);
            return;
        }
        List<Long> existIds = Arrays.stream(positionDyns)
                .map(pos -> pos.getLong("id"))
                .collect(Collectors.toList());
        List<Long> idListTemp = new ArrayList<>(idList);
        // removeAll on a copy drops every occurrence of each found id and leaves the caller's list
        // untouched.
        idListTemp.removeAll(existIds);
        data.put("notexistIds", idListTemp);
    }

    /**
     * The remote job service returns the positions with their job history attached. The
     * organisation and parent of each are then replaced with the versions that cover the
     * position's own effective date.
     */
    private List<DynamicObject> getPositionHisProp(DynamicObject[] positionDyns) {
        List<DynamicObject> posList = (List<DynamicObject>) HRMServiceHelper.invokeBizService("hrmp",
                "hbjm", "IHBJMForPosHisService",
                "setPositionJobHisInfo",
                new Object[]{
                        Arrays.asList(positionDyns)
                });

        // Each helper rewrites a different field on the same objects, so their order does not
        // affect the result.
        handleOrgHis(posList);
        handleParentPositionHis(posList);

        return posList;
    }

    /**
     * Replaces each position's parent with the parent version whose validity range contains the
     * position's bsed. A position with no matching version is left with parent null.
     */
    private void handleParentPositionHis(List<DynamicObject> posList) {
        List<Long> parentIds = Lists.newArrayListWithExpectedSize(posList.size());
        for (DynamicObject dyn : posList) {
            long parentId = dyn.getLong("parent.id");
            // A zero id means the position has no parent, so it is left out of the history query.
            if (parentId == 0) {
                continue;
            }
            parentIds.add(parentId);
        }
        // All versions of each parent are loaded without a date; the version is chosen per
        // position from its own bsed below.
        DynamicObject[] parenthis = PositionQueryRepository.getInstance().queryPositionHisId(parentIds);

        Map<Long, List<DynamicObject>> boidToHisListMap = Maps.newHashMapWithExpectedSize(parenthis.length);
        // Grouping runs only when versions exist; otherwise the empty map leaves every parent
        // cleared.
        if (parenthis.length > 0) {
            boidToHisListMap = Arrays.stream(parenthis)
                    .collect(Collectors.groupingBy(dyn -> dyn.getLong("boid")));
        }
        for (DynamicObject dyn : posList) {
            Date bsed = dyn.getDate("bsed");
            handleHisCoverCurrent(boidToHisListMap, dyn, "parent", bsed);
        }
    }

    /**
     * Same replacement for adminorg, using the organisation versions returned by the remote
     * organisation service for all listed boids.
     */
    private void handleOrgHis(List<DynamicObject> posList) {
        List<Long> orgIds = posList.stream()
                .map(pos -> pos.getLong("adminorg.id"))
                .collect(Collectors.toList());
        DynamicObject[] adminOrgHis = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgInfoQueryService", "getAdminOrgHisByBoids", new Object[]{orgIds});
        Map<Long, List<DynamicObject>> boidToHisListMap = Maps.newHashMapWithExpectedSize(adminOrgHis.length);
        if (adminOrgHis.length > 0) {
            boidToHisListMap = Arrays.stream(adminOrgHis)
                    .collect(Collectors.groupingBy(dyn -> dyn.getLong("boid")));
        }
        for (DynamicObject dyn : posList) {
            Date bsed = dyn.getDate("bsed");
            handleHisCoverCurrent(boidToHisListMap, dyn, "adminorg", bsed);
        }
    }

    /**
     * Clears the named reference field on dyn and then sets it to the first history row whose
     * inclusive bsed to bsled range contains the given date. The field stays null when the date is
     * null, the current value is null, no history exists, or no range matches.
     */
    private void handleHisCoverCurrent(Map<Long, List<DynamicObject>> basedataBoIdDynMap,
                                       DynamicObject dyn, String basedataName, Date bsed) {
        DynamicObject currentData = dyn.getDynamicObject(basedataName);
        // 先清空基础数据
        dyn.set(basedataName, null);

        // The field is already cleared, so an undated row ends with no reference at all.
        if (null == bsed) {
            return;
        }
        if (null == currentData) {
            return;
        }

        // The current reference's id is used as the key into a map grouped by boid.
        long currentDataId = currentData.getLong("id");

        List<DynamicObject> hisDataList = basedataBoIdDynMap.get(currentDataId);
        if (hisDataList == null) {
            // 未查询到历史信息
            return;
        }
        for (DynamicObject hisData : hisDataList) {
            Date hisBsed = hisData.getDate("bsed");
            Date hisBsled = hisData.getDate("bsled");
            if (hisBsed == null || hisBsled == null) {
                continue;
            }
            // Both ends are inclusive: a position effective on day 10 matches a version spanning
            // days 5 to 10, but not one starting on day 11. Rows missing either bound were skipped
            // above.
            if (!bsed.before(hisBsed) && !bsed.after(hisBsled)) {
                // 取基础数据历史信息
                dyn.set(basedataName, hisData);
                break;
            }
        }

    }

    /**
     * Position variant of queryJobLevelGradeRangeAndScm, fixed to the hbpm_positionhr entity.
     */
    @Override
    public Map<String, Object> queryJobLevelGradeRangeAndScmByPositionVersion(List<Long> boidList, Date bsed) {
        return queryJobLevelGradeRangeAndScm("hbpm_positionhr", boidList, bsed);
    }

    @Override
    public Map<String, Object> queryJobLevelGradeRangeAndScm(String entityName, List<Long> boidList, Date bsed) {
        // Returns job level and grade ranges per boid. Boids with no effective version get an info
        // message, and the rest are filled from the remote job service.
        LOGGER.info("start queryJobLevelGradeRangeAndScmByPositionVersion:{}, {}, {}", boidList, bsed, entityName);
        // An empty list returns code 201 with a localised message.
        if (CollectionUtils.isEmpty(boidList)) {
            return buildSuccessResult(201, ResManager.loadKDString("id不能为空", "PositionServiceImpl_0", "hrmp-hbpm-mservice", new Object[0]), null);
        }
        Map<Long, Map<String, Object>> data = new HashMap<>();
        List<DynamicObject> effectivePositionList = getEffectVersionByPositionBoidAndBsed(entityName, boidList, bsed);

        Set<Long> haveVersionBoidList = effectivePositionList.stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toSet());
        // Only boids without an effective version get an entry here; the remote results below add
        // the others.
        for (Long boid : boidList) {
            Map<String, Object> map = new HashMap<>();
            if (!haveVersionBoidList.contains(boid)) {
                map.put("info", ResManager.loadKDString("生效日期当天没有版本信息。", "PositionServiceImpl_1", "hrmp-hbpm-mservice", new Object[0]));
                data.put(boid, map);
            }

        }

        // One parameter map per effective version, carrying its boid and the four range bound ids.
        List<Map<String, Long>> rangs = assembleInvokeJobParams(effectivePositionList);

        LOGGER.info("invoke getJobGradeAndLevelRange params:{}", rangs);
        // With no effective versions the remote call is skipped, and data then holds only the info
        // entries.
        if (rangs.size() > 0) {
            Map<String, Object> jobresult = (Map) HRMServiceHelper.invokeHRMPService("hbjm",
                    "IHBJMJobLevelGradeService",
                    "getJobGradeAndLevelRange",
                    new Object[]{
                            rangs
                    });
            LOGGER.info("invoke getJobGradeAndLevelRange result:{}", jobresult);
            String msg = ResManager.loadKDString("调用职位接口获取职级/职等信息失败。", "PositionServiceImpl_2", "hrmp-hbpm-mservice", new Object[0]);
            // A null reply, a code other than 200, or null data below turns the whole call into
            // code 201, discarding the info entries already built.
            if (jobresult == null || (int) jobresult.get("code") != 200) {
                return buildSuccessResult(201, msg, null);
            }
            if (jobresult.get("data") == null) {
                return buildSuccessResult(201, msg, null);
            }
            List<Map<String, Object>> jobDataList = (List<Map<String, Object>>) jobresult.get("data");
            // Results are stored under businessID, replacing any info entry already under that
            // boid.
            for (Map<String, Object> jobData : jobDataList) {
                Map<String, Object> map = new HashMap<>();
                map.put("jobLevelData", jobData.get("jobLevelRang"));
                map.put("jobGradeData", jobData.get("jobGradeRang"));
                data.put((Long) jobData.get("businessID"), map);
            }
        }

        LOGGER.info("result queryJobLevelGradeRangeAndScmByPositionVersion:{}", data);
        LOGGER.info("end queryJobLevelGradeRangeAndScmByPositionVersion:{}", boidList);
        return buildSuccessResult(200, "", data);
    }

    /**
     * 根据生效日期查询有效版本的信息,不包含未提交的数据
     *
     * @param entityName 实体名称
     * @param positionBoidList
     * @param bsed             生效时点
     * @return
     */
    private List<DynamicObject> getEffectVersionByPositionBoidAndBsed(String entityName, List<Long> positionBoidList, Date bsed) {
        // A null date or one later than today is replaced with today.
        if (bsed == null || HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(bsed), HRDateTimeUtils.getNowDate())) {
            bsed = HRDateTimeUtils.getNowDate();
        }

        List<DynamicObject> effectivePositionList = new ArrayList<>();

        List<Long> toQueryEffectVersionBoIdList = new ArrayList<>();

        DynamicObject[] positions;

        // Only hbpm_positionhr reads the position repository; any other entity name reads the
        // standard position repository.
        if (HRStringUtils.equals(entityName, "hbpm_positionhr")) {
            positions = PositionQueryRepository.getInstance().queryHisVersionJobLevelAndJobGrade(positionBoidList, bsed);
        } else {
            positions = StandardPositionRepository.getInstance().queryHisVersionJobLevelAndJobGrade(positionBoidList, bsed);
        }

        // Rows with datastatus "0" (per the code's own comment, not submitted) are not used
        // directly; their boids are collected for another query.
        for (DynamicObject position : positions) {
            if (HRStringUtils.equals("0", position.getString("datastatus"))) {
                // 当前版本的数据状态是未提交
                toQueryEffectVersionBoIdList.add(position.getLong("boid"));
            } else {
                // 当前版本的数据状态不是未提交
                effectivePositionList.add(position);
            }
        }
        // Only for positions are those boids re-queried for their current version; for other
        // entities they are left out of the result.
        if (HRStringUtils.equals(entityName, "hbpm_positionhr")) {
            DynamicObject[] reQueryPositions = PositionQueryRepository.getInstance().queryCurrentVersionJobLevelAndJobGrade(toQueryEffectVersionBoIdList);
            effectivePositionList.addAll(Arrays.asList(reQueryPositions));
        }
        return effectivePositionList;
    }

    /**
     * Builds the parameter list sent to the remote job level and grade service. Each entry holds
     * businessID (the boid) and the ids of the low and high job level and job grade.
     */
    private List<Map<String, Long>> assembleInvokeJobParams(List<DynamicObject> positionList) {
        List<Map<String, Long>> rangs = Lists.newArrayListWithExpectedSize(positionList.size());
        for (DynamicObject position : positionList) {
            Map<String, Long> map = new HashMap<>();
            map.put("businessID", position.getLong("boid"));
            map.put("lowjoblevel", position.getLong("lowjoblevel.id"));
            map.put("highjoblevel", position.getLong("highjoblevel.id"));
            map.put("lowjobgrade", position.getLong("lowjobgrade.id"));
            map.put("highjobgrade", position.getLong("highjobgrade.id"));
            rangs.add(map);
        }
        return rangs;
    }

    /**
     * 查询职位在指定时间的所有下级职位信息
     *
     * @param positionIdList 职位boid的集合
     * @param date           指定时间
     * @return Map<String, Object> {
     *      "data"：key 职位boid，value 下级职位信息列表
     *    }
     */
    @Override
    public Map<String, Object> queryAllChildPositionHis(List<Long> positionIdList, Date date, boolean containsDarkpos) {
        // Finds, for each position, every position below it at the date, direct or indirect, by
        // following type 1010 enabled reporting relations. containsDarkpos is passed to the child
        // position query.
        Date now = HRDateTimeUtils.getNowDate();
        if (date == null) {
            date = now;
        }
        // A null date means today, and the time of day is always removed before validation.
        date = HRDateTimeUtils.truncateDate(date);
        String errMsg = checkParams(positionIdList, date);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            return buildSuccessResult(201, errMsg, null);
        }
        // 职位
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionFileds("id, boid, workrole.id", positionIdList);
        // 汇报关系
        Map<Long, List<ReportHisLoopCheckEntity>> relationMap = ReportingrelationQueryRepository.getInstance()
                .queryPosHisEnableAdminRelByTimeRange(date, date, Collections.singletonList("1010"));
        // 职位对应的子职位岗位列表
        Map<Long, List<Long>> posToChildRoleListMap = new HashMap<>(positions.length);
        // 所有子岗位
        List<Long> allChildRoleList = new ArrayList<>(relationMap.size());
        // 解析关系
        for (DynamicObject pos : positions) {
            // Positions are stored by boid; the result loop below reads this map with the
            // requested ids.
            long boid = pos.getLong("boid");
            // The position's own workrole is the target that each candidate role's chain of
            // parents must reach.
            long parent = pos.getLong("workrole.id");
            List<Long> childRoleIdList = new ArrayList<>();
            // Every role in the relation map is tested against every position, so the cost grows
            // with positions times roles times chain length.
            relationMap.forEach((role, relationList) -> {
                // Only the role's first relation is used as the reference whose type and time
                // later steps must match.
                ReportHisLoopCheckEntity entity = relationList.get(0);
                // A fresh set for each test, so roles seen while testing one candidate do not
                // block another.
                Set<Long> checkedSet = new HashSet<>();
                // For example, with A reporting to B and B to C, testing role A for a position
                // whose workrole is C follows A to B to C and adds A.
                if (findChild(entity, parent, entity.getParent(), relationMap, checkedSet)) {
                    childRoleIdList.add(role);
                }
            });
            posToChildRoleListMap.put(boid, childRoleIdList);
            allChildRoleList.addAll(childRoleIdList);
        }
        // 查所有子职位岗位对应的职位
        DynamicObject[] childPosArr = PositionQueryRepository.getInstance().queryPositionByWorkRole(allChildRoleList, containsDarkpos);
        // Child role to its position; toMap requires each role to be held by only one position.
        Map<Long, DynamicObject> roleToPosMap = Arrays.stream(childPosArr).collect(Collectors.toMap(dyn -> dyn.getLong("workrole"), dyn -> dyn));
        // 结果
        Map<Long, List<Map<String, Object>>> data = new HashMap<>();
        // Every requested id gets an entry, an empty list when no child role list is stored under
        // it.
        for (long posId : positionIdList) {
            List<Long> childRoleList = posToChildRoleListMap.get(posId);
            List<Map<String, Object>> childDataList = new ArrayList<>();
            if (childRoleList == null) {
                data.put(posId, childDataList);
                continue;
            }
            for (Long roleId : childRoleList) {
                DynamicObject childPosDyn = roleToPosMap.get(roleId);
                // Child roles without a matching position are skipped.
                if (childPosDyn != null) {
                    Map<String, Object> childPosData = new HashMap<>(16);
                    childPosData.put("boid", childPosDyn.getLong("boid"));
                    childPosData.put("parent", childPosDyn.getLong("parent"));
                    childPosData.put("workrole", childPosDyn.getLong("workrole"));
                    childPosData.put("number", childPosDyn.getString("number"));
                    childPosData.put("name", childPosDyn.getString("name"));
                    childDataList.add(childPosData);
                }
            }
            data.put(posId, childDataList);
        }
        return buildSuccessResult(200, "", data);
    }

    /**
     * Two relations match when their reporting types are equal as strings.
     */
    private boolean isSameType(ReportHisLoopCheckEntity original, ReportHisLoopCheckEntity entity) {
        return HRStringUtils.equals(original.getReportingtype(), entity.getReportingtype());
    }

    /**
     * The two relations overlap unless dayAfter reports the original's start past the entity's
     * end, or the entity's start past the original's end. Both checks compare whole days.
     */
    private boolean isSameTime(ReportHisLoopCheckEntity original, ReportHisLoopCheckEntity entity) {
        boolean bsledLargeThanOriginalBsed =
                !HRDateTimeUtils.dayAfter(
                        HRDateTimeUtils.truncateDate(original.getBsed()),
                        HRDateTimeUtils.truncateDate(entity.getBsled()));
        boolean bsedLessThanOriginalBlsed =
                !HRDateTimeUtils.dayAfter(
                        HRDateTimeUtils.truncateDate(entity.getBsed()),
                        HRDateTimeUtils.truncateDate(original.getBsled()));
        return bsledLargeThanOriginalBsed && bsedLessThanOriginalBlsed;
    }

    /**
     * Walks up from currentRole through relations of the same type and overlapping time as
     * original. It returns true once the target parent role is reached, and false when the chain
     * ends, returns to original's role, or repeats a role.
     */
    private boolean findChild(ReportHisLoopCheckEntity original, long parent, long currentRole, Map<Long, List<ReportHisLoopCheckEntity>> roleToReportListMap, Set<Long> checkedSet) {
        // Zero means the chain has no parent left to follow.
        if (currentRole == 0) {
            return false;
        }
        // Covers the case where the starting parent is already the target.
        if (currentRole == parent) {
            return true;
        }
        // The loop rereads relations for currentRole after it has been moved to a parent below, so
        // the walk can continue from the new role.
        while (Objects.nonNull(roleToReportListMap.get(currentRole))) {
            boolean ischanged = false;
            List<ReportHisLoopCheckEntity> reports = roleToReportListMap.get(currentRole);
            for (ReportHisLoopCheckEntity entity : reports) {
                // Relations of another type or with no overlap in time are ignored, so the chain
                // stays within one reporting type and period.
                if (isSameType(original, entity) && isSameTime(original, entity)) {
                    if (entity.getParent() == parent) {
                        return true;
                    }
                    // Returning to the starting role means the chain loops back on itself, so the
                    // candidate is not counted as a child.
                    if (entity.getParent() == original.getRole()) {
                        return false;
                    }
                    // 校验环
                    if (!checkedSet.add(currentRole)) {
                        // checkedSet records each role the walk has moved away from; meeting one
                        // again means a cycle, and this branch stops.
                        return false;
                    }
                    currentRole = entity.getParent();
                    ischanged = true;
                    // Recursion explores this parent's chain; if it fails, the for loop tries the
                    // role's remaining relations.
                    if (findChild(original, parent, currentRole, roleToReportListMap, checkedSet)) {
                        return true;
                    }
                }
            }
            // No relation qualified at this role, so the chain ends without reaching the target.
            if (!ischanged) {
                return false;
            }
        }
        return false;
    }

    /**
     * 查询职位
     *
     * @param positionIdList 职位id集合
     * @return
     */
    @Override
    public Map<String, Object> queryPositionById(List<Long> positionIdList) {
        // Returns the positions with the given ids as plain property maps, with no reporting
        // relations attached and no size limit.
        if (CollectionUtils.isEmpty(positionIdList)) {
            return buildSuccessResult(201, "positionids is empty", null);
        }
        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryPositionInfoById(positionIdList);
        List<Map<String, Object>> maps = buildMap(positionDyns, null, null, true);
        return buildSuccessResult(200, "", maps);
    }
}
