/*
 * Creates, enables and disables dark positions, and answers which standard positions apply to
 * which admin orgs. The four add entry points and the two validate entry points all run check,
 * which loads enabled current orgs and standard positions or jobs and collects errors for every
 * row. The add path then reuses or builds one dark standard position per job for job-based input.
 * It finds existing dark positions by an org_stdposition key, builds the missing ones and saves
 * both lists in one transaction. The query entry points share matchStdPositions, which walks each
 * org's parent chain through loadAncestors and filters with applies.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.application.position.IStandardPositionApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.service.position.StandardPositionCommonService;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgResult;
import kd.hrmp.hbpm.common.model.stdpos.StdPosAndOrg;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateResult;

/**
 * 标准岗位应用服务。
 * <p>
 * 暗岗：每个行政组织与标准岗位最多一个 hbpm_positionhr（createmode "3"）；按职位建暗岗时先为职位建（或复用）一个
 * 暗标准岗位（hbpm_stposition，createmode "3"）。结果均为 {@code PositionUtils.buildSuccessResult}：200 成功，
 * 201 入参有误（ErrMsg 逐行列出，什么都不写），500 保存失败。
 * <p>
 * 标准岗位适用于某组织：其适用范围分录（entryentity）含该组织，或含勾选了“包含下级”（iscontainsu）的上级组织。
 */
public class StandardPositionApplicationImpl implements IStandardPositionApplication {

    private static final Log LOGGER = LogFactory.getLog(StandardPositionApplicationImpl.class);

    private static final String POSITION = "hbpm_positionhr";

    private static final String STD_POSITION = "hbpm_stposition";

    private static final String ADMIN_ORG = "haos_adminorghr";

    private static final String JOB = "hbjm_jobhr";

    private static final String DARK_CREATE_MODE = StandardPositionCommonService.DARK_CREATE_MODE;

    /** 初始化中 */
    private static final String INIT_STATUS_DOING = "1";

    /**
     * 初始化新增暗岗：同 {@link #addDarkPosition}，每项另需 {@code initbatch}（初始化批次），可带 {@code initdatasource}；
     * 新岗位记下批次，initstatus 为 "1"（初始化中）。
     */
    @Override
    public Map<String, Object> initAddDarkPosition(List<Map<String, Object>> info) {
        return addDarkPositions(info, false, true);
    }

    /**
     * 初始化按职位新增暗岗：同 {@link #addDarkPositionByJob}，每项另需 {@code initbatch}，可带 {@code initdatasource}；
     * 新建的暗岗与暗标准岗位记下批次，initstatus 为 "1"。
     */
    @Override
    public Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> info) {
        return addDarkPositions(info, true, true);
    }

    /**
     * 新增暗岗。
     *
     * @param info 每项：{@code adminorg} 行政组织id、{@code stposition} 标准岗位id（boid）、{@code bsed} 生效日期（空则今天）
     * @return data：每项 {adminorg, stposition, darkposid}；已有的暗岗直接返回其id，不再新建
     */
    @Override
    public Map<String, Object> addDarkPosition(List<Map<String, Object>> info) {
        return addDarkPositions(info, false, false);
    }

    /**
     * 禁用暗岗。
     *
     * @param info 每项：{@code darkposid} 暗岗id、{@code bsed} 生效日期（空则今天）
     * @return data：每项 {darkposid, enable}
     */
    @Override
    public Map<String, Object> disableDarkPosition(List<Map<String, Object>> info) {
        return changeDarkPositionEnable(info, "0");
    }

    /**
     * 启用暗岗。
     *
     * @param info 每项：{@code darkposid} 暗岗id、{@code bsed} 生效日期（空则今天）
     * @return data：每项 {darkposid, enable}
     */
    @Override
    public Map<String, Object> enableDarkPosition(List<Map<String, Object>> info) {
        return changeDarkPositionEnable(info, "1");
    }

    /**
     * 按职位新增暗岗：职位没有暗标准岗位时由职位生成一个，再为组织建暗岗。
     *
     * @param info 每项：{@code adminorg} 行政组织id、{@code job} 职位id（boid）、{@code bsed} 生效日期（空则今天）
     * @return data：每项 {adminorg, job, stposition（暗标准岗位id）, darkposid}
     */
    @Override
    public Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> info) {
        return addDarkPositions(info, true, false);
    }

    /**
     * 校验新增暗岗的入参（同 {@link #addDarkPosition}，不写数据）：组织、标准岗位存在且启用，标准岗位适用于该组织。
     */
    @Override
    public Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> info) {
        return validateResult(check(info, false, false));
    }

    /**
     * 校验按职位新增暗岗的入参（同 {@link #addDarkPositionByJob}，不写数据）：组织、职位存在且启用。
     */
    @Override
    public Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> info) {
        return validateResult(check(info, true, false));
    }

    /**
     * 适用于各组织的标准岗位（当前数据）。
     *
     * @return 每个（组织, 标准岗位）一项：adminorg 及标准岗位的 id, boid, number, name, enable, datastatus, bsed, bsled,
     *         positiontype, job
     */
    @Override
    public List<Map<String, Object>> queryStandardPositionByOrg(List<Long> orgIds) {
        return queryStandardPositionContainsHisByOrg(orgIds, false);
    }

    /**
     * 标准岗位是否适用于组织。
     *
     * @param list 每项：{@code stposition} 标准岗位id、{@code adminorg} 组织id
     * @return 每项 {stposition, adminorg, valide: "1"/"0"}
     */
    @Override
    public List<Map<String, Object>> valideStandardPositionAndOrg(List<Map<String, Long>> list) {
        // Org ids come from the items themselves, so every org asked about is a key in matched. A
        // missing adminorg or stposition value becomes 0 through toLong.
        Set<Long> orgIds = list.stream().map(item -> toLong(item.get("adminorg"))).collect(Collectors.toSet());
        // A null date selects current data rather than versions effective on a given day.
        Map<Long, List<DynamicObject>> matched = matchStdPositions(orgIds, null);
        return list.stream().map(item -> {
            long org = toLong(item.get("adminorg"));
            long stdPos = toLong(item.get("stposition"));
            Map<String, Object> map = new HashMap<>(4);
            map.put("stposition", stdPos);
            map.put("adminorg", org);
            // The stposition value is compared with the boid of each matched row.
            map.put("valide", containsStdPos(matched.get(org), stdPos) ? "1" : "0");
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 某日适用于各组织的标准岗位；行为该日生效的版本，id 为标准岗位id（boid），另有 name, number,
     * positiontype.id, createorg.id。
     */
    @Override
    public QueryHisByOrgResult queryHisByOrg(QueryHisByOrgParam param) {
        // A null date falls back to today, so this lookup always uses dated versions, never
        // current data.
        Date date = param.getDate() == null ? HRDateTimeUtils.getNowDate() : param.getDate();
        Map<Long, List<DynamicObject>> matched = matchStdPositions(param.getOrgIds(), date);
        // These are version row ids, queried again below to fetch only the listed columns.
        List<Long> versionIds = matched.values().stream().flatMap(List::stream).map(version -> version.getLong("id"))
                .distinct().collect(Collectors.toList());
        // The select aliases boid as id, so rows are keyed by boid; if two rows share a boid, the
        // first is kept.
        Map<Long, DynamicObject> rowByBoid = Arrays.stream(new HRBaseServiceHelper(STD_POSITION).queryOriginalArray(
                "boid as id,name,number,positiontype.id,createorg.id", new QFilter[]{new QFilter("id", "in", versionIds)}))
                .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity(), (v1, v2) -> v1));
        Map<Long, List<DynamicObject>> orgIdVsStdPosList = new LinkedHashMap<>();
        // Results follow the caller's org order; a repeated org id overwrites its own entry with
        // the same list.
        for (Long orgId : param.getOrgIds()) {
            // Each matched version is swapped for its slim row through its boid.
            orgIdVsStdPosList.put(orgId, matched.get(orgId).stream()
                    .map(version -> rowByBoid.get(version.getLong("boid"))).collect(Collectors.toList()));
        }
        QueryHisByOrgResult result = new QueryHisByOrgResult();
        result.setOrgIdVsStdPosList(orgIdVsStdPosList);
        return result;
    }

    /**
     * 某日（为空取今天）各标准岗位（boid）是否适用于各组织。
     */
    @Override
    public ValidStdPosAndOrgAndDateResult validStandardPositionAndOrgAndDate(ValidStdPosAndOrgAndDateParam param) {
        Date date = param.getDate() == null ? HRDateTimeUtils.getNowDate() : param.getDate();
        // Null orgs are left out of the lookup. Their pairs then find no list in matched and are
        // marked false.
        Set<Long> orgIds = param.getStdPosAndOrgList().stream().map(StdPosAndOrg::getOrg).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> matched = matchStdPositions(orgIds, date);
        Map<StdPosAndOrg, Boolean> checkResult = new LinkedHashMap<>();
        for (StdPosAndOrg stdPosAndOrg : param.getStdPosAndOrgList()) {
            // The null check must come first: containsStdPos takes a primitive long, so a null
            // stdPos would throw when unboxed.
            checkResult.put(stdPosAndOrg, stdPosAndOrg.getStdPos() != null
                    && containsStdPos(matched.get(stdPosAndOrg.getOrg()), stdPosAndOrg.getStdPos()));
        }
        ValidStdPosAndOrgAndDateResult result = new ValidStdPosAndOrgAndDateResult();
        result.setStdAndPosVsCheckResult(checkResult);
        result.setDate(date);
        return result;
    }

    /**
     * 适用于各组织的标准岗位（当前数据），containsHis 时每项另有 versions（各版本，按生效日期倒序）。
     */
    @Override
    public List<Map<String, Object>> queryStandardPositionContainsHisByOrg(List<Long> orgIds, boolean containsHis) {
        Map<Long, List<DynamicObject>> matched = matchStdPositions(orgIds, null);
        Map<Long, List<DynamicObject>> versions = Collections.emptyMap();
        if (containsHis) {
            // History is queried only for boids that matched at least one org, in one call for all
            // of them.
            List<Long> boids = matched.values().stream().flatMap(List::stream).map(dy -> dy.getLong("boid"))
                    .distinct().collect(Collectors.toList());
            versions = Arrays.stream(StandardPositionRepository.getInstance().queryHisByBoids(boids))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("boid"), LinkedHashMap::new, Collectors.toList()));
        }
        List<Map<String, Object>> results = new ArrayList<>();
        // The LinkedHashSet drops repeated org ids while keeping the caller's order, so each pair
        // of org and standard position is emitted once.
        for (Long orgId : new LinkedHashSet<>(orgIds)) {
            for (DynamicObject stdPos : matched.get(orgId)) {
                Map<String, Object> map = toMap(stdPos);
                map.put("adminorg", orgId);
                if (containsHis) {
                    // A matched standard position with no history rows gets an empty versions list
                    // rather than no key.
                    map.put("versions", versions.getOrDefault(stdPos.getLong("boid"), Collections.emptyList()).stream()
                            .map(this::toMap).collect(Collectors.toList()));
                }
                results.add(map);
            }
        }
        return results;
    }

    /**
     * The byJob and init flags combine into the four add entry points.
     */
    private Map<String, Object> addDarkPositions(List<Map<String, Object>> info, boolean byJob, boolean init) {
        // All rows are validated before anything is built; any error returns 201 and writes
        // nothing.
        Checked checked = check(info, byJob, init);
        if (!checked.errors.isEmpty()) {
            return PositionUtils.buildSuccessResult(201, String.join(" ", checked.errors), null);
        }
        List<DynamicObject> newStdPositions = new ArrayList<>();
        // Holds the standard position id for each info row by index, so the second loop can pair
        // it with the same row.
        List<Long> stdPosIds = new ArrayList<>(info.size());
        if (byJob) {
            // Existing dark standard positions keyed by job; if a job has more than one, the first
            // is used.
            Map<Long, DynamicObject> stdPosByJob = Arrays.stream(StandardPositionRepository.getInstance()
                    .queryAllDarkStandardPositionByJobIds(new ArrayList<>(checked.jobs.keySet())))
                    .collect(Collectors.toMap(dy -> dy.getLong("job"), Function.identity(), (v1, v2) -> v1));
            HRBaseServiceHelper stdPosHelper = new HRBaseServiceHelper(STD_POSITION);
            for (Map<String, Object> item : info) {
                long jobId = toLong(item.get("job"));
                DynamicObject stdPos = stdPosByJob.get(jobId);
                // A job without one gets a new dark standard position copied from the job's
                // current data. It takes bsed and init info from the first row that names that
                // job.
                if (stdPos == null) {
                    stdPos = stdPosHelper.generateEmptyDynamicObject();
                    StandardPositionCommonService.copyValueFromChangeJobToStandardPosition(checked.jobs.get(jobId), stdPos);
                    stdPos.set("id", ORM.create().genLongId(STD_POSITION));
                    stdPos.set("enable", "1");
                    stdPos.set("bsed", bsed(item));
                    setInitInfo(stdPos, item, init);
                    newStdPositions.add(stdPos);
                    // Registering the new one here makes later rows with the same job reuse it
                    // instead of building a second.
                    stdPosByJob.put(jobId, stdPos);
                }
                // For job-based input, check filled only jobs, so standard positions are added
                // here. newDarkPosition and the dark position query below read them from this map.
                checked.stdPositions.put(stdPos.getLong("id"), stdPos);
                stdPosIds.add(stdPos.getLong("id"));
            }
        } else {
            info.forEach(item -> stdPosIds.add(toLong(item.get("stposition"))));
        }
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper(POSITION);
        // Finds existing current dark positions for the checked orgs and standard positions, keyed
        // by org_stdposition. Newly built standard positions are not saved yet, so they match
        // nothing here.
        Map<String, Long> darkPosIds = Arrays.stream(positionHelper.queryOriginalArray("id,adminorg,stposition",
                PositionQueryRepository.and(PositionQueryRepository.current("adminorg", checked.orgs.keySet()),
                    new QFilter("createmode", "=", DARK_CREATE_MODE),
                    new QFilter("stposition", "in", checked.stdPositions.keySet()))))
                .collect(Collectors.toMap(dy -> key(dy.getLong("adminorg"), dy.getLong("stposition")),
                    dy -> dy.getLong("id"), (v1, v2) -> v1));
        List<DynamicObject> newPositions = new ArrayList<>();
        List<Map<String, Object>> results = new ArrayList<>(info.size());
        for (int i = 0; i < info.size(); i++) {
            Map<String, Object> item = info.get(i);
            long orgId = toLong(item.get("adminorg"));
            long stdPosId = stdPosIds.get(i);
            String key = key(orgId, stdPosId);
            // A missing key builds a new position and stores its id under that key. So a repeated
            // pair in the input, such as org 10 with standard position 20 twice, yields one new
            // position and the same darkposid for both rows.
            if (!darkPosIds.containsKey(key)) {
                DynamicObject position = newDarkPosition(positionHelper, checked.orgs.get(orgId),
                        checked.stdPositions.get(stdPosId), item, init);
                newPositions.add(position);
                darkPosIds.put(key, position.getLong("id"));
            }
            Map<String, Object> result = new HashMap<>(8);
            result.put("adminorg", orgId);
            result.put("stposition", stdPosId);
            if (byJob) {
                result.put("job", toLong(item.get("job")));
            }
            result.put("darkposid", darkPosIds.get(key));
            results.add(result);
        }
        // Standard positions are saved before the dark positions that refer to them, inside one
        // transaction.
        try (TXHandle txHandle = TX.required()) {
            try {
                StandardPositionCommonService.saveHis(STD_POSITION, newStdPositions);
                StandardPositionCommonService.saveHis(POSITION, newPositions);
            } catch (KDBizException e) {
                txHandle.markRollback();
                LOGGER.error("addDarkPositions error", e);
                return PositionUtils.buildSuccessResult(500, e.getMessage(), null);
            }
        }
        // Success returns one result per input row, in input order, repeats included.
        return PositionUtils.buildSuccessResult(200, "", results);
    }

    private DynamicObject newDarkPosition(HRBaseServiceHelper positionHelper, DynamicObject org, DynamicObject stdPos,
                                          Map<String, Object> item, boolean init) {
        DynamicObject position = positionHelper.generateEmptyDynamicObject();
        position.set("id", ORM.create().genLongId(POSITION));
        // The number joins both numbers. For example, standard position SP01 in org O9 gives
        // SP01_O9.
        position.set("number", stdPos.getString("number") + "_" + org.getString("number"));
        position.set("name", stdPos.getString("name"));
        position.set("adminorg", org.getLong("id"));
        // The org's own org field is carried over, while adminorg takes the org's id.
        position.set("org", org.get("org"));
        position.set("stposition", stdPos.getLong("id"));
        position.set("positiontype", stdPos.get("positiontype"));
        position.set("job", stdPos.get("job"));
        position.set("createmode", DARK_CREATE_MODE);
        // New dark positions start as non-leader (2) and enabled.
        position.set("isleader", "2");
        position.set("enable", "1");
        position.set("bsed", bsed(item));
        setInitInfo(position, item, init);
        return position;
    }

    private static void setInitInfo(DynamicObject dyn, Map<String, Object> item, boolean init) {
        // check rejects an empty initbatch on the init paths, so toString here has a value;
        // initdatasource may be null.
        if (init) {
            dyn.set("initstatus", INIT_STATUS_DOING);
            dyn.set("initbatch", item.get("initbatch").toString());
            dyn.set("initdatasource", item.get("initdatasource"));
        }
    }

    private Map<String, Object> changeDarkPositionEnable(List<Map<String, Object>> info, String enable) {
        // Empty or null input gives 201 before any query.
        if (CollectionUtils.isEmpty(info)) {
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        // Ids keep the input order, so index i matches info row i in both loops below.
        List<Long> ids = info.stream().map(item -> toLong(item.get("darkposid"))).collect(Collectors.toList());
        Map<Long, DynamicObject> positions = Arrays.stream(PositionQueryRepository.getInstance()
                .queryDarkPositionById(ids)).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        List<String> errors = new ArrayList<>();
        // Every row is checked, and all failures are reported together, numbered from 1.
        for (int i = 0; i < ids.size(); i++) {
            if (!positions.containsKey(ids.get(i))) {
                errors.add(String.format("Row %d: %d is not a dark position.", i + 1, ids.get(i)));
            }
        }
        if (!errors.isEmpty()) {
            return PositionUtils.buildSuccessResult(201, String.join(" ", errors), null);
        }
        List<Map<String, Object>> results = new ArrayList<>(info.size());
        for (int i = 0; i < ids.size(); i++) {
            Date bsed = bsed(info.get(i));
            // versionAt starts from the map entry, and the result replaces that entry. If an id
            // appears twice, the second row builds on the first row's version, and only the last
            // version is saved.
            DynamicObject position = WorkRoleNewHisUtils.versionAt(positions.get(ids.get(i)), bsed);
            positions.put(ids.get(i), position);
            // The version is written even when enable already equals the target.
            position.set("enable", enable);
            position.set("bsed", bsed);
            Map<String, Object> result = new HashMap<>(4);
            result.put("darkposid", ids.get(i));
            result.put("enable", enable);
            results.add(result);
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                // Every map entry was replaced above because each id came from info, so only new
                // versions are saved.
                StandardPositionCommonService.saveHis(POSITION, new ArrayList<>(positions.values()));
            } catch (KDBizException e) {
                txHandle.markRollback();
                LOGGER.error("changeDarkPositionEnable error", e);
                return PositionUtils.buildSuccessResult(500, e.getMessage(), null);
            }
        }
        return PositionUtils.buildSuccessResult(200, "", results);
    }

    /**
     * Shares the 201 error format with addDarkPositions; success carries no data.
     */
    private static Map<String, Object> validateResult(Checked checked) {
        if (!checked.errors.isEmpty()) {
            return PositionUtils.buildSuccessResult(201, String.join(" ", checked.errors), null);
        }
        return PositionUtils.buildSuccessResult(200, "", null);
    }

    /** 校验新增暗岗的入参，并带出组织、标准岗位（或职位）的当前数据 */
    private Checked check(List<Map<String, Object>> info, boolean byJob, boolean init) {
        Checked checked = new Checked();
        // Empty input stops here with one error, and orgs, jobs and standard positions stay empty.
        if (CollectionUtils.isEmpty(info)) {
            checked.errors.add("Input parameter information is empty.");
            return checked;
        }
        // Duplicate ids collapse in the set so each org is loaded once; a non-numeric value makes
        // toLong throw NumberFormatException.
        Set<Long> orgIds = info.stream().map(item -> toLong(item.get("adminorg"))).collect(Collectors.toSet());
        checked.orgs = loadEnabledCurrent(ADMIN_ORG, orgIds);
        // Parent chains are needed only for the applicability test on standard positions, which
        // job-based input skips.
        Map<Long, List<Long>> ancestors = byJob ? Collections.emptyMap() : loadAncestors(orgIds, null);
        String refField = byJob ? "job" : "stposition";
        Map<Long, DynamicObject> refs = loadEnabledCurrent(byJob ? JOB : STD_POSITION,
                info.stream().map(item -> toLong(item.get(refField))).collect(Collectors.toSet()));
        if (byJob) {
            checked.jobs = refs;
        } else {
            checked.stdPositions = refs;
        }
        // Checking continues past the first failure, so one reply lists the problems of all rows.
        for (int i = 0; i < info.size(); i++) {
            Map<String, Object> item = info.get(i);
            long orgId = toLong(item.get("adminorg"));
            long refId = toLong(item.get(refField));
            String row = "Row " + (i + 1) + ": ";
            if (!checked.orgs.containsKey(orgId)) {
                checked.errors.add(row + "admin org " + orgId + " does not exist or is disabled.");
            }
            // Applicability is tested only when both the org and the standard position exist, so a
            // missing org does not also produce a does-not-apply error. loadAncestors puts a list
            // for every requested org, so the list passed to applies is not null.
            if (!refs.containsKey(refId)) {
                checked.errors.add(row + (byJob ? "job " : "standard position ") + refId
                        + " does not exist or is disabled.");
            } else if (!byJob && checked.orgs.containsKey(orgId)
                    && !applies(refs.get(refId), orgId, ancestors.get(orgId))) {
                checked.errors.add(row + "standard position " + refId + " does not apply to admin org " + orgId + ".");
            }
            // initbatch is required only on the init paths.
            if (init && (item.get("initbatch") == null || item.get("initbatch").toString().isEmpty())) {
                checked.errors.add(row + "initbatch is empty.");
            }
        }
        return checked;
    }

    private static Map<Long, DynamicObject> loadEnabledCurrent(String entity, Collection<Long> ids) {
        // Only current rows with enable 1 are kept. A missing or disabled id is simply absent,
        // which check reports as does-not-exist-or-disabled.
        return Arrays.stream(new HRBaseServiceHelper(entity).loadDynamicObjectArray(PositionQueryRepository.and(
                PositionQueryRepository.current("id", ids), new QFilter("enable", "=", "1"))))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    }

    /**
     * 适用于各组织的启用的标准岗位：date 为空时为当前数据，否则为该日生效的版本
     */
    private Map<Long, List<DynamicObject>> matchStdPositions(Collection<Long> orgIds, Date date) {
        // Every requested org gets an ancestor list, possibly empty.
        Map<Long, List<Long>> ancestors = loadAncestors(orgIds, date);
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        // One query covers the orgs and all their ancestors, because a scope entry on any ancestor
        // can apply through iscontainsu.
        ancestors.values().forEach(allOrgIds::addAll);
        DynamicObject[] stdPositions = new HRBaseServiceHelper(STD_POSITION).loadDynamicObjectArray(
                PositionQueryRepository.and(versionFilters(date, "entryentity.adminorg", allOrgIds),
                    new QFilter("enable", "=", "1")));
        Map<Long, List<DynamicObject>> matched = new HashMap<>();
        for (Long orgId : orgIds) {
            // Each org gets its own list, empty when nothing applies. For example, org 30 under 20
            // under 10 matches an entry on 10 with iscontainsu set, but not an entry on 20 without
            // it.
            matched.put(orgId, Arrays.stream(stdPositions)
                    .filter(stdPos -> applies(stdPos, orgId, ancestors.get(orgId))).collect(Collectors.toList()));
        }
        return matched;
    }

    /** 标准岗位的适用范围是否含该组织，或含“包含下级”的上级组织 */
    private static boolean applies(DynamicObject stdPos, long orgId, List<Long> ancestors) {
        // The && binds before ||: an entry matches on its own org, or on an ancestor only when
        // iscontainsu is true, so ancestors is read only in the second case.
        return stdPos.getDynamicObjectCollection("entryentity").stream().anyMatch(entry -> {
            long entryOrg = entry.getLong("adminorg.id");
            return entryOrg == orgId || entry.getBoolean("iscontainsu") && ancestors.contains(entryOrg);
        });
    }

    /**
     * 组织 -> 其上级组织（由近及远）：date 为空时按当前数据，否则按该日生效的版本
     */
    private static Map<Long, List<Long>> loadAncestors(Collection<Long> orgIds, Date date) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ADMIN_ORG);
        Map<Long, Long> parentOf = new HashMap<>();
        Set<Long> toLoad = new HashSet<>(orgIds);
        // Walks upward one level per query until no unseen parent is left.
        while (!toLoad.isEmpty()) {
            DynamicObject[] orgs = orgHelper.queryOriginalArray("boid,parentorg", versionFilters(date, "boid", toLoad));
            // Each queried id defaults to parent 0, so an id with no row ends its chain and is not
            // queried again.
            toLoad.forEach(id -> parentOf.putIfAbsent(id, 0L));
            toLoad = new HashSet<>();
            for (DynamicObject org : orgs) {
                long parent = org.getLong("parentorg");
                parentOf.put(org.getLong("boid"), parent);
                // Parents already in parentOf are not queued, so a loop in the data cannot keep
                // the walk going.
                if (parent != 0L && !parentOf.containsKey(parent)) {
                    toLoad.add(parent);
                }
            }
        }
        Map<Long, List<Long>> ancestors = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> chain = new ArrayList<>();
            Long parent = parentOf.get(orgId);
            // Follows parents nearest first. It stops at a missing or 0 parent, at the org itself,
            // or at a repeat; for example, 30 to 20 to 10 to 0 gives [20, 10].
            while (parent != null && parent != 0L && !parent.equals(orgId) && !chain.contains(parent)) {
                chain.add(parent);
                parent = parentOf.get(parent);
            }
            ancestors.put(orgId, chain);
        }
        return ancestors;
    }

    /** date 为空：当前数据；否则：该日生效（已生效、待生效或已失效）的版本 */
    private static QFilter[] versionFilters(Date date, String field, Collection<Long> values) {
        return date == null ? PositionQueryRepository.current(field, values)
                : PositionQueryRepository.versionAt(field, values, date);
    }

    private static boolean containsStdPos(List<DynamicObject> stdPositions, long stdPosId) {
        // A null list, as for an org absent from matched, counts as not containing the position.
        return stdPositions != null && stdPositions.stream().anyMatch(stdPos -> stdPos.getLong("boid") == stdPosId);
    }

    /**
     * Serves both matched rows and history rows; positiontype and job are read as longs.
     */
    private Map<String, Object> toMap(DynamicObject stdPos) {
        Map<String, Object> map = new HashMap<>(16);
        for (String field : new String[]{"id", "boid", "positiontype", "job"}) {
            map.put(field, stdPos.getLong(field));
        }
        for (String field : new String[]{"number", "name", "enable", "datastatus"}) {
            map.put(field, stdPos.getString(field));
        }
        map.put("bsed", stdPos.getDate("bsed"));
        map.put("bsled", stdPos.getDate("bsled"));
        return map;
    }

    private static Date bsed(Map<String, Object> item) {
        Object bsed = item.get("bsed");
        // Only a Date value is used, passed through truncateDate; any other type, such as a
        // string, falls back to today.
        return bsed instanceof Date ? HRDateTimeUtils.truncateDate((Date) bsed) : HRDateTimeUtils.getNowDate();
    }

    private static long toLong(Object value) {
        // Accepts Long, Integer or numeric strings through toString; null gives 0, and anything
        // non-numeric throws NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    private static String key(long orgId, long stdPosId) {
        // Org 10 with standard position 20 gives 10_20; the separator keeps different pairs from
        // colliding.
        return orgId + "_" + stdPosId;
    }

    /** 新增暗岗入参的校验结果及带出的数据 */
    private static class Checked {
        private final List<String> errors = new ArrayList<>();
        private Map<Long, DynamicObject> orgs = Collections.emptyMap();
        /**
         * Mutable because addDarkPositions adds job-derived standard positions to it; the other
         * two maps are replaced as a whole by check.
         */
        private Map<Long, DynamicObject> stdPositions = new HashMap<>();
        private Map<Long, DynamicObject> jobs = Collections.emptyMap();
    }
}
