/*
 * Answers queries about historical position versions, keyed either by change event or by revision
 * log. Each public query loads the change details or the revision entry, gathers the version ids
 * involved, and loads those versions in one batch through queryPositionInfoAndReportRelations. It
 * then reshapes that id-keyed result per event, or as a before/after pair. When reporting
 * relations are wanted, the versions' work roles drive a second batch query, and each version gets
 * the relation whose validity range covers its effective date. Every answer is wrapped by
 * buildResult into a map with code, ErrMsg and data.
 */
package kd.hr.hbpm.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbpm.mservice.api.IHBPMPositionHisVersionQueryService;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeEventServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ReviseLogServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeEventService;
import kd.hrmp.hbpm.business.domain.service.position.IReviseLogService;
import kd.hrmp.hbpm.business.utils.PositionUtils;

import org.apache.commons.lang.ArrayUtils;

public class HBPMPositionHisVersionQueryService implements IHBPMPositionHisVersionQueryService {
    private static final Log LOGGER = LogFactory.getLog(HBPMPositionHisVersionQueryService.class);

    /**
     * Used by both event-based queries and created once per service instance.
     */
    private ChangeEventService changeEventService = new ChangeEventServiceImpl();

    @Override
    public Map<String, Object> queryPositionHisVersion(List<Long> eventIds){
        LOGGER.info(String.format(Locale.ROOT, "queryPositionHisVersion start : params is %s", eventIds));
        // An empty or null id list is rejected with code 201 and null data, while the other
        // no-data cases answer 200 with an empty string.
        if(CollectionUtils.isEmpty(eventIds)){
            return buildResult(201, "params is empty", null);
        }
        // Change details come back grouped by event id. This lookup sits outside the try block, so
        // an exception it throws reaches the caller instead of becoming a 500 result.
        Map<Long, List<DynamicObject>> eventDetailMap = changeEventService.getOpdetailByEventIds(eventIds);
        if(CollectionUtils.isEmpty(eventDetailMap)){
            return buildResult(200, "", "");
        }
        // Passing false collects only each detail's afterposition id, since this query reports
        // only the resulting versions.
        List<Long> positionHisVersionIds = getPositionHisVersionIds(eventDetailMap, false);
        try {
            Map<Long, Map<String, Object>> positionHisVersionInfoMap = queryPositionInfoAndReportRelations(positionHisVersionIds, false);

            if (CollectionUtils.isEmpty(positionHisVersionInfoMap)) {
                return buildResult(200, "", "");
            }
            Map<Long, List<Map<String, Object>>> data = Maps.newHashMapWithExpectedSize(eventDetailMap.size());
            eventDetailMap.forEach((Long eventId, List<DynamicObject> eventInfos) ->{
                List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(eventInfos.size());
                for(DynamicObject eventInfo : eventInfos) {
                    // A version id missing from the loaded map yields a null entry, so the list
                    // still keeps one slot per detail, in detail order.
                    result.add(positionHisVersionInfoMap.get(eventInfo.getLong("afterposition")));
                }
                data.put(eventId, result);
            });

            return buildResult(200, "", data);
        }catch(Exception exception){
            LOGGER.error("queryPositionHisVersion error", exception);
            // Failures while loading or reshaping are logged and returned as code 500 with the
            // exception message.
            return buildResult(500, exception.getMessage(), "");
        }
    }

    @Override
    public Map<String, Object> queryPositionHisVersionCompare(List<Long> eventIds){
        LOGGER.info(String.format(Locale.ROOT, "queryPositionHisVersionCompare start : params is %s", eventIds));
        if(CollectionUtils.isEmpty(eventIds)){
            return buildResult(201, "params is empty", null);
        }
        Map<Long, List<DynamicObject>> eventDetailMap = changeEventService.getOpdetailByEventIds(eventIds);
        if(CollectionUtils.isEmpty(eventDetailMap)){
            return buildResult(200, "", "");
        }
        // Passing true also collects nonzero beforeposition ids, so both sides of each change load
        // in the same batch.
        List<Long> positionHisVersionIds = getPositionHisVersionIds(eventDetailMap, true);
        try {
            Map<Long, Map<String, Object>> positionHisVersionInfoMap = queryPositionInfoAndReportRelations(positionHisVersionIds, false);

            if (CollectionUtils.isEmpty(positionHisVersionInfoMap)) {
                return buildResult(200, "", "");
            }
            Map<Long, List<Map<String, Map<String, Object>>>> data = Maps.newHashMapWithExpectedSize(eventDetailMap.size());
            eventDetailMap.forEach((Long eventId, List<DynamicObject> eventInfos) ->{
                List<Map<String, Map<String, Object>>> result = Lists.newArrayListWithExpectedSize(eventInfos.size());
                for(DynamicObject eventInfo : eventInfos) {
                    Map<String, Map<String, Object>> response = Maps.newHashMapWithExpectedSize(2);
                    // A beforeposition of 0 is skipped during collection, so this lookup finds
                    // nothing for it unless 0 also came in as some afterposition.
                    response.put("preVersion", positionHisVersionInfoMap.get(eventInfo.getLong("beforeposition")));
                    response.put("currentVersion", positionHisVersionInfoMap.get(eventInfo.getLong("afterposition")));
                    result.add(response);
                }
                data.put(eventId, result);
            });

            return buildResult(200, "", data);
        }catch(Exception exception){
            LOGGER.error("queryPositionHisVersion error", exception);
            return buildResult(500, exception.getMessage(), "");
        }
    }

    /**
     * Flattens all details of all events into one id list for a single batch query. Duplicates are
     * kept; they collapse later because the loaded versions are keyed by id. Example: details with
     * after 5/before 3 and after 6/before 0 give [5, 3, 6] when isInCloudBeforeVersion is true and
     * [5, 6] when false.
     */
    private List<Long> getPositionHisVersionIds(Map<Long, List<DynamicObject>> eventDetailMap, boolean isInCloudBeforeVersion) {
        List<Long> positionHisVersionIds = Lists.newArrayListWithExpectedSize(16);

        for(List<DynamicObject> eventInfos : eventDetailMap.values()){
            if(CollectionUtils.isEmpty(eventInfos)){
                continue;
            }
            eventInfos.forEach(eventInfo -> {
                positionHisVersionIds.add(eventInfo.getLong("afterposition"));
                long beforePosition = eventInfo.getLong("beforeposition");
                if (isInCloudBeforeVersion && beforePosition != 0) {
                    positionHisVersionIds.add(beforePosition);
                }
            });
        }
        return positionHisVersionIds;
    }

    /**
     * Builds, per version id, a map holding hisVersionInfo and, unless onlyMainInfo is set,
     * reportRelation. An empty load returns an empty map, which every caller treats as no data.
     */
    private Map<Long, Map<String, Object>> queryPositionInfoAndReportRelations(List<Long> positionHisVersionIds, boolean onlyMainInfo){
        // 查询该事件下的所有岗位历史版本和关联的报告关系历史版本
        DynamicObject[] positionHisVersionInfo = PositionQueryRepository.getInstance().queryFieldPositionsByIds(positionHisVersionIds);
        if(ArrayUtils.isEmpty(positionHisVersionInfo)){
            return new HashMap();
        }
        // 提取岗位历史版本中的岗位角色的历史版本，并按角色组织对应的汇报关系历史版本
        Map<Long, List<DynamicObject>> workRoleAndRelationMap = Maps.newHashMapWithExpectedSize(16);
        // Relations are loaded only when needed. Otherwise the empty map stays, and the
        // reportRelation key is never written.
        if (!onlyMainInfo) {
            workRoleAndRelationMap = getWorkRoleAndRelationMap(positionHisVersionInfo);
        }


        Map<Long, Map<String, Object>> positionHisVersionAndReportRelationMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject positionHisVersion : positionHisVersionInfo) {
            Map<String, Object> positionHisVersionInfoMap = Maps.newHashMapWithExpectedSize(16);
            positionHisVersionInfoMap.put("hisVersionInfo", PositionUtils.dynamicObjectToMap(positionHisVersion));

            if (!onlyMainInfo) {
                // 取岗位历史版本生效日期时刻的汇报关系历史版本
                DynamicObject realReportRelation = getRealReportRelation(workRoleAndRelationMap.get(positionHisVersion.getLong("workrole.id")), positionHisVersion.getDate("bsed"));
                positionHisVersionInfoMap.put("reportRelation", PositionUtils.dynamicObjectToMap(realReportRelation));
            }
            // Keyed by the loaded version id, so callers can look versions up by the same ids they
            // passed in.
            positionHisVersionAndReportRelationMap.put(positionHisVersion.getLong("id"), positionHisVersionInfoMap);
        }
        return positionHisVersionAndReportRelationMap;
    }

    /**
     * Queries relation history versions for all work roles at once and groups them by their role
     * field, so each position version can find its candidates by workrole.id. Roles with no
     * relations get no key, and lookups for them return null.
     */
    private Map<Long, List<DynamicObject>> getWorkRoleAndRelationMap(DynamicObject[] positionHisVersionInfo) {
        List<Long> workRoleIds =
            Arrays.stream(positionHisVersionInfo).map(positionHisVersion -> positionHisVersion.getLong("workrole.id")).collect(Collectors.toList());
        DynamicObject[] reportRelationHisVersions = ReportingrelationQueryRepository.getInstance().queryRelationHisVersions(workRoleIds);

        Map<Long, List<DynamicObject>> workRoleAndRelationMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject reportRelationHisVersion : reportRelationHisVersions) {
            List<DynamicObject> reportRelations = workRoleAndRelationMap.get(reportRelationHisVersion.getLong("role"));
            // The first relation seen for a role creates its list, and later ones append to it in
            // query order.
            if(CollectionUtils.isEmpty(reportRelations)){
                reportRelations = Lists.newArrayListWithExpectedSize(16);
                workRoleAndRelationMap.put(reportRelationHisVersion.getLong("role"), reportRelations);
            }
            reportRelations.add(reportRelationHisVersion);
        }
        return workRoleAndRelationMap;
    }

    /**
     * Returns the first relation, in list order, whose validity range holds bSed with both ends
     * inclusive, or null if the list is empty or none fits. Example: a relation running from day
     * 10 to day 20 matches a position version dated day 10 or day 20, but not day 21.
     */
    private DynamicObject getRealReportRelation(List<DynamicObject> reportRelations, Date bSed) {
        if (CollectionUtils.isEmpty(reportRelations)) {
            return null;
        }
        for (DynamicObject reportRelation : reportRelations) {
            Date startBSed = reportRelation.getDate("bsed");
            if ((bSed.compareTo(startBSed) >= 0) && !bSed.after(reportRelation.getDate("bsled"))) {
                return reportRelation;
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> queryPositionReviseVersionCompare(Long reviseLogId) {
        IReviseLogService reviseLogService = new ReviseLogServiceImpl();
        DynamicObject entry = reviseLogService.getReviseVersionEntry(reviseLogId);
        if (entry == null) {
            return buildResult(200, "", "");
        }

        // A revision entry names the version before the revision and the version after it, and
        // both are loaded together.
        Long beforeVid = entry.getLong("revisebefore");
        Long afterVid = entry.getLong("reviseafter");
        List<Long> vids = new ArrayList<>();
        vids.add(beforeVid);
        vids.add(afterVid);

        try {
            // True skips the reporting-relation query, since this comparison returns only the
            // version data.
            Map<Long, Map<String, Object>> positionHisVersionInfoMap = queryPositionInfoAndReportRelations(vids, true);

            if (CollectionUtils.isEmpty(positionHisVersionInfoMap)) {
                return buildResult(200, "", "");
            }
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(8);
            // getOrDefault with an empty map turns a version that failed to load into a null value
            // rather than a NullPointerException.
            data.put("before", positionHisVersionInfoMap.getOrDefault(beforeVid, new HashMap<>()).get("hisVersionInfo"));
            data.put("after", positionHisVersionInfoMap.getOrDefault(afterVid, new HashMap<>()).get("hisVersionInfo"));
            return buildResult(200, "", data);
        }catch(Exception exception){
            LOGGER.error("queryPositionHisVersion error", exception);
            return buildResult(500, exception.getMessage(), "");
        }

    }

    /**
     * Every response shares this shape. The key is spelled ErrMsg, and callers must read it by
     * that exact name.
     */
    private Map<String, Object> buildResult(int code, String ErrMsg, Object data) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        result.put("code", code);
        result.put("ErrMsg", ErrMsg);
        result.put("data", data);
        return result;
    }
}
