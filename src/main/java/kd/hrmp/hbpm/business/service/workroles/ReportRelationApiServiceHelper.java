/*
 * Exposes reporting relations through static methods. The add, status, property and delete calls
 * forward to WorkRolesApiServiceHelper with the REPORT_RELATION entity, while checkRelationCycle
 * and queryEnabledReportRelations run their own queries. The cycle check builds a map from each
 * role to its parents out of the current enabled relations, drops the ones the input replaces and
 * adds the input edges. It then searches upward from each new parent with reaches. RELATION_FIELDS
 * is also used by WorkRolesApiServiceHelper.queryAllRelations to turn rows into maps.
 */
package kd.hrmp.hbpm.business.service.workroles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 汇报关系（hbpm_reportingrelation，历史模型：role 下级角色，parent 上级角色，reportingtype 汇报类型，1010 行政）的对外服务。
 * status、opType 与 errorCode 同 {@link WorkRolesApiServiceHelper}。
 */
public class ReportRelationApiServiceHelper {

    /**
     * Package-visible so WorkRolesApiServiceHelper can reuse it. Here id holds the boid because of
     * the alias in queryEnabledRelations.
     */
    static final String[] RELATION_FIELDS = {"id", "role", "parent", "reportingtype", "bsed", "bsled"};

    /**
     * 新增汇报关系，data 为新数据的 id。
     */
    public static ApiResult addReportRelations(List<DynamicObject> reportRelations) {
        return WorkRolesApiServiceHelper.add(WorkRolesApiServiceHelper.REPORT_RELATION, reportRelations);
    }

    /**
     * 启用（"1"）或禁用（"0"）汇报关系，从各数据的 bsed 起生效。
     */
    public static ApiResult changeReportRelationsStatus(String status, List<DynamicObject> reportRelations) {
        return WorkRolesApiServiceHelper.changeStatus(WorkRolesApiServiceHelper.REPORT_RELATION, status, reportRelations);
    }

    /**
     * 变更（"1"）或修订（"2"）汇报关系上设了值的字段（如 parent）。
     */
    public static ApiResult changeReportRelationsProp(String opType, List<DynamicObject> reportRelationsProps) {
        return WorkRolesApiServiceHelper.changeProp(WorkRolesApiServiceHelper.REPORT_RELATION, opType,
            reportRelationsProps);
    }

    /**
     * 删除汇报关系及其全部版本。
     */
    public static ApiResult deleteReportRelations(List<Long> ids) {
        return WorkRolesApiServiceHelper.delete(WorkRolesApiServiceHelper.REPORT_RELATION, ids);
    }

    /**
     * 检查传入的汇报关系（role、parent；有 id 的取代该关系，否则取代该 role 的原有关系）与已启用的当前汇报关系
     * （类型 reportingTypeId）合起来是否成环：某角色成为自己的上级时失败（"204"，data 为成环的 role）。
     */
    public static ApiResult checkRelationCycle(List<DynamicObject> reportRelations, long reportingTypeId) {
        // Null or empty input fails with 201 before any query runs.
        if (CollectionUtils.isEmpty(reportRelations)) {
            return ApiResult.fail("param is empty", "201");
        }
        // Loads every current enabled relation of the type, not only those touching the input
        // roles, because a cycle can pass through any of them.
        DynamicObject[] currents = new HRBaseServiceHelper(WorkRolesApiServiceHelper.REPORT_RELATION).queryOriginalArray(
            "id,role,parent", new QFilter[]{new QFilter("reportingtype", "=", reportingTypeId),
                HisFieldNameConstants.FILTER_IS_CURRENT_VERSION, HisFieldNameConstants.Q_FILTER_ENABLE});
        Map<Long, Long> roleOfId = new HashMap<>();
        // Maps relation id to role, so inputs that carry only an id can be resolved in roleOf.
        Arrays.stream(currents).forEach(relation -> roleOfId.put(relation.getLong("id"), relation.getLong("role")));
        Set<Long> replacedIds = new HashSet<>();
        Set<Long> replacedRoles = new HashSet<>();
        // An input with an id (read through boidOf) replaces that one relation. An input without
        // an id replaces every current relation of its role; for example {role 7, parent 3} drops
        // all existing edges of role 7.
        for (DynamicObject relation : reportRelations) {
            if (WorkRoleNewHisUtils.boidOf(relation) != 0L) {
                replacedIds.add(WorkRoleNewHisUtils.boidOf(relation));
            } else {
                replacedRoles.add(relation.getLong("role"));
            }
        }
        Map<Long, Set<Long>> parents = new HashMap<>();
        for (DynamicObject relation : currents) {
            // An existing edge is kept only when it is replaced neither by id nor by role.
            if (!replacedIds.contains(relation.getLong("id")) && !replacedRoles.contains(relation.getLong("role"))) {
                parents.computeIfAbsent(relation.getLong("role"), k -> new HashSet<>()).add(relation.getLong("parent"));
            }
        }
        // Input edges are added after the kept ones, with roleOf filling in the role when an input
        // gives only an id.
        reportRelations.forEach(relation ->
            parents.computeIfAbsent(roleOf(relation, roleOfId), k -> new HashSet<>()).add(relation.getLong("parent")));
        List<Long> cycleRoles = new ArrayList<>();
        for (DynamicObject relation : reportRelations) {
            long role = roleOf(relation, roleOfId);
            // Each input gets a fresh visited set. Suppose role 3 already reports to 5 and an
            // input makes role 5 report to 3: walking up from 3 reaches 5, so role 5 is recorded
            // as cyclic.
            if (reaches(parents, relation.getLong("parent"), role, new HashSet<>())) {
                cycleRoles.add(role);
            }
        }
        if (cycleRoles.isEmpty()) {
            return ApiResult.success(null);
        }
        // Fails with 204 and puts the cyclic roles in data; a role appears once per input that
        // closes a cycle.
        ApiResult result = ApiResult.fail("report relation cycle: " + cycleRoles, "204");
        result.setData(cycleRoles);
        return result;
    }

    /**
     * 角色 workRoleId 在 date（空则今天）生效、已启用的汇报关系（reportingType 为空时不限类型），
     * data 为关系列表（id 为 boid，role、parent、reportingtype、bsed、bsled）。
     */
    public static ApiResult queryEnabledReportRelations(Date date, Long workRoleId, Long reportingType) {
        // Only the role is required; a null reportingType reaches queryEnabledRelations and
        // applies no type filter.
        if (workRoleId == null) {
            return ApiResult.fail("workRoleId is empty", "201");
        }
        DynamicObject[] relations = WorkRolesApiServiceHelper.queryEnabledRelations(
            date == null ? HRDateTimeUtils.getNowDate() : date, workRoleId, reportingType);
        List<Map<String, Object>> result = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            // Each row becomes an ordered map over RELATION_FIELDS.
            result.add(WorkRolesApiServiceHelper.toMap(relation, RELATION_FIELDS));
        }
        return ApiResult.success(result);
    }

    /** 关系的 role；只给 id（如只改 parent）时取该当前关系的 role。 */
    private static long roleOf(DynamicObject relation, Map<Long, Long> roleOfId) {
        // A role of 0 counts as unset. When the id is unknown as well, 0 is returned and enters
        // the graph as role 0.
        long role = relation.getLong("role");
        return role != 0L ? role : roleOfId.getOrDefault(WorkRoleNewHisUtils.boidOf(relation), 0L);
    }

    /**
     * Depth-first search up the parent map that returns true as soon as from equals target. The
     * visited set stops repeats, so existing cycles among the kept relations cannot loop forever.
     */
    private static boolean reaches(Map<Long, Set<Long>> parents, long from, long target, Set<Long> visited) {
        if (from == target) {
            return true;
        }
        // Set.add returns false for a role already seen, which ends this branch.
        if (!visited.add(from)) {
            return false;
        }
        // A fresh empty set stands in for roles that have no parent entry.
        for (long parent : parents.getOrDefault(from, new HashSet<>())) {
            if (reaches(parents, parent, target, visited)) {
                return true;
            }
        }
        return false;
    }
}
