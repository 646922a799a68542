/*
 * Provides the static write and query entry points for work roles. It also holds the package-level
 * add, changeStatus, changeProp and delete used by the reporting-relation and duty-role helpers.
 * Each write checks its input first and returns 201 or 202 without touching the database. The
 * write itself then runs in inTx, which returns the supplier's value as success data and rolls
 * back on any exception. Versioning is delegated to WorkRoleNewHisUtils. The queries build filters
 * with PositionQueryRepository.versionAt and turn flat rows into ordered maps with toMap.
 */
package kd.hrmp.hbpm.business.service.workroles;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 工作角色（hbpm_workroleshr，历史模型）的对外服务，也为汇报关系、职责角色的服务提供共用的写入。
 * <p>
 * 结果为 ApiResult；失败的 errorCode："201" 参数为空，"202" 不支持的 status/opType，"203" 数据不存在，
 * "204" 汇报关系成环，"500" 其他错误（事务回滚）。
 * status：{@code "1"} 启用，{@code "0"} 禁用。opType：{@code "1"} 变更（生成新版本），{@code "2"} 修订（改当前版本）。
 * 传入数据的 id 为当前数据的 id（即 boid），bsed 为生效日期（空则今天）。
 */
public class WorkRolesApiServiceHelper {

    /**
     * Used only by inTx to log failed writes.
     */
    private static final Log LOG = LogFactory.getLog(WorkRolesApiServiceHelper.class);

    /**
     * Entity numbers are package-visible so the sibling helpers can pass them to the shared
     * writes.
     */
    static final String WORK_ROLE = "hbpm_workroleshr";

    static final String REPORT_RELATION = "hbpm_reportingrelation";

    static final String DUTY_ROLE = "hbpm_dutyroles";

    /**
     * Keys of queryWorkRole's result map; id and vid match the boid and version-id aliases in its
     * select.
     */
    private static final String[] WORK_ROLE_FIELDS = {"id", "vid", "number", "name", "adminorg", "mainpeoincharge",
        "enable", "datastatus", "bsed", "bsled"};

    /**
     * 新增工作角色（未给 enable 的按启用、未给 bsed 的从今天起），data 为新数据的 id。
     */
    public static ApiResult addWorkRoles(List<DynamicObject> workRoles) {
        return add(WORK_ROLE, workRoles);
    }

    /**
     * 启用（status "1"）或禁用（"0"）工作角色：从各数据的 bsed 起生成 enable 为 status 的新版本；data 为 id。
     */
    public static ApiResult changeWorkRolesStatus(String status, List<DynamicObject> workRoles) {
        return changeStatus(WORK_ROLE, status, workRoles);
    }

    /**
     * 变更（opType "1"）或修订（"2"）工作角色上设了值的字段；data 为 id。
     */
    public static ApiResult changeWorkRolesProp(String opType, List<DynamicObject> workRoleProps) {
        return changeProp(WORK_ROLE, opType, workRoleProps);
    }

    /**
     * 删除工作角色及其全部版本；data 为 id。
     */
    public static ApiResult deleteWorkRoles(List<Long> ids) {
        return delete(WORK_ROLE, ids);
    }

    /**
     * 工作角色 id 在 date（空则今天）生效的版本，data 为其字段（id 为 boid，vid 为版本 id）。
     */
    public static ApiResult queryWorkRole(Date date, Long id) {
        if (id == null) {
            return ApiResult.fail("id is empty", "201");
        }
        // Aliases boid as id and the version id as vid; a null date means today.
        DynamicObject[] versions = new HRBaseServiceHelper(WORK_ROLE).queryOriginalArray(
            "boid as id,id as vid,number,name,adminorg,mainpeoincharge,enable,datastatus,bsed,bsled",
            PositionQueryRepository.versionAt("boid", Collections.singletonList(id),
                date == null ? HRDateTimeUtils.getNowDate() : date));
        if (versions.length == 0) {
            return ApiResult.fail("workrole not exist: " + id, "203");
        }
        // If more than one version matches, only the first row is used.
        return ApiResult.success(toMap(versions[0], WORK_ROLE_FIELDS));
    }

    /**
     * 沿 date（空则今天）生效、已启用、汇报类型为 roletypeId 的汇报关系，找出角色 id 的全部上级（isParent true）
     * 或全部下级（false）。data 为途经的汇报关系（id、role、parent、reportingtype、bsed、bsled），由近及远。
     * date 可为 Date 或 "yyyy-MM-dd"，id 与 roletypeId 为数字。
     */
    public static ApiResult queryAllRelations(Object date, Object id, Object roletypeId, Boolean isParent) {
        if (id == null || roletypeId == null) {
            return ApiResult.fail("id or roletypeId is empty", "201");
        }
        Date day;
        try {
            // A Date is used as is; anything else is parsed from toString(), and a parse failure
            // returns 201. A non-numeric id or roletypeId throws NumberFormatException from
            // Long.valueOf below, which is not caught in this method.
            day = date == null ? HRDateTimeUtils.getNowDate()
                : date instanceof Date ? (Date) date : HRDateTimeUtils.parseDate(date.toString());
        } catch (ParseException e) {
            return ApiResult.fail("date is wrong: " + date, "201");
        }
        // Loads every enabled relation of the type on that day, for all roles, once; the walk
        // below filters them in memory.
        DynamicObject[] relations = queryEnabledRelations(day, null, Long.valueOf(roletypeId.toString()));
        // Upward walks follow role to parent, downward walks follow parent to role; a null
        // isParent counts as downward.
        String from = Boolean.TRUE.equals(isParent) ? "role" : "parent";
        String to = Boolean.TRUE.equals(isParent) ? "parent" : "role";
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        Deque<Long> queue = new ArrayDeque<>();
        queue.add(Long.valueOf(id.toString()));
        // The start role is marked visited, so a relation leading back to it is not reported.
        visited.add(queue.peek());
        while (!queue.isEmpty()) {
            long current = queue.poll();
            for (DynamicObject relation : relations) {
                // visited.add both tests and marks the target, so each role is reached through at
                // most one relation and cycles end. Going upward from 1 with relations 1→2, 2→3
                // and 3→1, the walk records 1→2 and 2→3 and skips 3→1. Breadth-first order lists
                // nearer relations first.
                if (relation.getLong(from) == current && visited.add(relation.getLong(to))) {
                    result.add(toMap(relation, ReportRelationApiServiceHelper.RELATION_FIELDS));
                    queue.add(relation.getLong(to));
                }
            }
        }
        return ApiResult.success(result);
    }

    /**
     * date 生效、已启用的汇报关系版本（flat，字段 RELATION_FIELDS，id 为 boid）；role、reportingType 为空时不限。
     */
    static DynamicObject[] queryEnabledRelations(Date date, Long role, Long reportingType) {
        // Calls PositionQueryRepository.versionAt with the field enable and the single value "1"
        // rather than a key field, then adds the optional role and type filters.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(
            PositionQueryRepository.versionAt("enable", Collections.singletonList("1"), date)));
        if (role != null) {
            filters.add(new QFilter("role", "=", role));
        }
        if (reportingType != null) {
            filters.add(new QFilter("reportingtype", "=", reportingType));
        }
        // boid is aliased as id and the rows are sorted by bsed ascending.
        return new HRBaseServiceHelper(REPORT_RELATION).queryOriginalArray(
            "boid as id,role,parent,reportingtype,bsed,bsled", filters.toArray(new QFilter[0]), "bsed asc");
    }

    /**
     * Shared insert for all three entities.
     */
    static ApiResult add(String entity, List<DynamicObject> dyns) {
        if (CollectionUtils.isEmpty(dyns)) {
            return ApiResult.fail("param is empty", "201");
        }
        return inTx(() -> {
            for (DynamicObject dyn : dyns) {
                // Defaults are written onto the caller's own objects: an empty enable becomes "1"
                // and a missing bsed becomes today.
                if (HRStringUtils.isEmpty(dyn.getString("enable"))) {
                    dyn.set("enable", "1");
                }
                if (dyn.getDate("bsed") == null) {
                    dyn.set("bsed", HRDateTimeUtils.getNowDate());
                }
            }
            // Only current rows from the save result supply ids, so any history rows the save
            // produced are not listed.
            DynamicObject[] saved = WorkRoleNewHisUtils.saveVersion(entity, dyns).getData().getNewDynamicObjects();
            List<Long> ids = new ArrayList<>(dyns.size());
            Arrays.stream(saved).filter(dyn -> dyn.getBoolean("iscurrentversion")).forEach(dyn -> ids.add(dyn.getLong("id")));
            return ids;
        });
    }

    static ApiResult changeStatus(String entity, String status, List<DynamicObject> dyns) {
        if (CollectionUtils.isEmpty(dyns)) {
            return ApiResult.fail("param is empty", "201");
        }
        if (!"0".equals(status) && !"1".equals(status)) {
            return ApiResult.fail("unsupported status: " + status, "202");
        }
        // Builds fresh objects that carry only id, bsed and enable, so no other field of the input
        // reaches the change.
        List<DynamicObject> props = new ArrayList<>(dyns.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (DynamicObject dyn : dyns) {
            DynamicObject prop = helper.generateEmptyDynamicObject();
            prop.set("id", WorkRoleNewHisUtils.boidOf(dyn));
            // bsed can be null here; this method applies no default.
            prop.set("bsed", dyn.getDate("bsed"));
            prop.set("enable", status);
            props.add(prop);
        }
        // Status changes always use OP_CHANGE, so they create a new version instead of revising
        // the current one.
        return inTx(() -> WorkRoleNewHisUtils.changeProp(entity, WorkRoleNewHisUtils.OP_CHANGE, props));
    }

    static ApiResult changeProp(String entity, String opType, List<DynamicObject> dyns) {
        if (CollectionUtils.isEmpty(dyns)) {
            return ApiResult.fail("param is empty", "201");
        }
        // Any other opType, including null, fails with 202.
        if (!WorkRoleNewHisUtils.OP_CHANGE.equals(opType) && !WorkRoleNewHisUtils.OP_REVISE.equals(opType)) {
            return ApiResult.fail("unsupported opType: " + opType, "202");
        }
        return inTx(() -> WorkRoleNewHisUtils.changeProp(entity, opType, dyns));
    }

    static ApiResult delete(String entity, List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return ApiResult.fail("ids is empty", "201");
        }
        // Every id must have a current row. Otherwise the exception message starts with "data not
        // exist", which inTx maps to 203, and the work is rolled back.
        return inTx(() -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            List<Long> missing = new ArrayList<>(ids);
            for (DynamicObject current : WorkRoleNewHisUtils.loadCurrent(entity, ids)) {
                // The Long element is unboxed against the long from getLong, so equal values
                // match; a null element throws and becomes 500.
                missing.removeIf(id -> id == current.getLong("id"));
            }
            if (!missing.isEmpty()) {
                throw new KDBizException("data not exist: " + missing);
            }
            // Deletes by boid, which removes all versions of each record with one filter.
            helper.deleteByFilter(new QFilter[]{new QFilter("boid", "in", ids)});
            return ids;
        });
    }

    /**
     * 在事务中执行写入，data 为其返回值；"data not exist" 报 203，其他异常报 500，都回滚。
     */
    static ApiResult inTx(Supplier<Object> write) {
        // try-with-resources closes the handle on every path, and markRollback before closing
        // makes the work roll back.
        try (TXHandle txHandle = TX.required()) {
            try {
                return ApiResult.success(write.get());
            } catch (Exception e) {
                txHandle.markRollback();
                LOG.error("workrole write error", e);
                String message = e.getMessage();
                // The code follows the message prefix: "data not exist…" gives 203, and anything
                // else, including a null message, gives 500.
                return ApiResult.fail(message, message != null && message.startsWith("data not exist") ? "203" : "500");
            }
        }
    }

    static Map<String, Object> toMap(DynamicObject row, String[] fields) {
        // Keys follow the order of the fields array.
        Map<String, Object> map = new LinkedHashMap<>(fields.length);
        for (String field : fields) {
            map.put(field, row.get(field));
        }
        return map;
    }
}
