/*
 * Handles leader changes and start-date upgrades for dark positions. The two
 * handlePositionIsLeader entry points reject null or future effective dates, load the positions,
 * and run the leader change in a new transaction. They return success and failed id lists inside
 * the common result map. darkPosFromEmployedDataUpgrade runs in three steps: getDarkFirstVersion
 * loads each enabled position's first version, getNeedUpgradeData moves that version's start date
 * back to an earlier hire date, and upgradeData writes the changes and stamps firstbsed on every
 * history row. The three service fields are used only by upgradeData, and every return value is
 * built by buildSuccessResult.
 */
package kd.hr.hbpm.mservice;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbpm.mservice.api.IDarkPostionService;
import kd.hrmp.hbpm.business.application.impl.position.DarkPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.DutyWorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.WorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

/**
 * hr-hbpm-mservice DarkPostionServiceImpl描述： 暗编制服务
 */
public class DarkPostionServiceImpl implements IDarkPostionService {
    /**
     * Created once per service object and used only by upgradeData, together with the next two
     * fields, to bring roles and position records in line with the new start dates.
     */
    private IDutyWorkRoleServiceApplication dutyWorkRoleServiceApplication = new DutyWorkRoleServiceApplicationImpl();
    private IWorkRoleServiceApplication workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
    private IPositionService positionService = new kd.hrmp.hbpm.business.domain.service.impl.position.PositionServiceImpl();
    private static final Log LOGGER = LogFactory.getLog(DarkPostionServiceImpl.class);

    /**
     * Keys read from each entry of the upgrade input; the values are cast straight to Long and
     * Date, so a value of any other type throws ClassCastException.
     */
    private static final String PARAM_DARKPOSID = "darkposid";
    private static final String PARAM_BSED = "bsed";

    /**
     * 处理 handlePositionIsLeader
     *
     * @param darkPositionIdMaps 暗编制id与生效日期
     * @param leader true 取消负责人，否则设为负责人
     * @return result 结果
     */
    @Override
    public Map<String, Object> handlePositionIsLeader(Map<Long, Date> darkPositionIdMaps, boolean leader) {
        // A null or empty map is answered with code 201 and null data before any query runs.
        if (CollectionUtils.isEmpty(darkPositionIdMaps)) {
            return buildSuccessResult(201, "darkPositionIds is empty", null);
        }

        //参数校验
        List<Long> effdtEmpty = new ArrayList<>(darkPositionIdMaps.size());
        // Every bad id is collected before returning, so the caller sees the whole list. Null
        // dates are reported first: if any date is null, future dates in the same call are not
        // reported.
        List<Long> effdtFuture = new ArrayList<>(darkPositionIdMaps.size());
        for (Map.Entry<Long, Date> entry : darkPositionIdMaps.entrySet()) {
            if (entry.getValue() == null) {
                effdtEmpty.add(entry.getKey());
            } else if (entry.getValue().after(new Date())) {
                effdtFuture.add(entry.getKey());
            }
        }
        if (!effdtEmpty.isEmpty()) {
            return buildSuccessResult(201, "effdt is empty", effdtEmpty);
        }
        if (!effdtFuture.isEmpty()) {
            return buildSuccessResult(201, "effdt can not be a future date", effdtFuture);
        }

        // Ids that the query does not return are reported as failed in the loop further down.
        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryDarkPositionById(new ArrayList<>(darkPositionIdMaps.keySet()));
        //岗位id，岗位dyn，用于后续校验传进来的darkPositionId是否有查询到数据
        Map<Long, DynamicObject> positionDynMap = new HashMap<>(positionDyns.length);
        //key-岗位对象,value-生效日期 待免职岗位
        Map<DynamicObject, Date> mainDutyPositionMap = new HashMap<>(positionDyns.length);
        //key-岗位对象,value-生效日期 待正负岗位
        Map<DynamicObject, Date> ordinaryPositionMap = new HashMap<>(positionDyns.length);
        //满足免职的岗位id
        List<Long> mainDutyPositionIds = new ArrayList<>(positionDyns.length);
        //满足正负岗位的岗位id
        List<Long> ordinaryPositionIds = new ArrayList<>(positionDyns.length);

        for (DynamicObject position : positionDyns) {
            positionDynMap.put(position.getLong("id"), position);
            // Code "1" puts the position in the group passed to the cancel call, and code "2" puts
            // it in the group passed to the set-leader call. Positions with any other code go to
            // neither list, so their ids appear in neither success nor failed.
            if ("1".equals(position.getString("isleader"))) {
                // The position id is boxed to Long for the lookup, so it matches the caller's key
                // and yields the date given for that id.
                mainDutyPositionMap.put(position, darkPositionIdMaps.get(position.getLong("id")));
                mainDutyPositionIds.add(position.getLong("id"));
            } else if ("2".equals(position.getString("isleader"))) {
                ordinaryPositionMap.put(position, darkPositionIdMaps.get(position.getLong("id")));
                ordinaryPositionIds.add(position.getLong("id"));
            }
            // 非正负岗、非免职岗是非法入参，不做处理

        }
        //处理成功的id
        List<Long> successDarkPositionIds = new ArrayList<>(darkPositionIdMaps.size());
        //处理失败的id
        List<Long> failedDarkPositionIds = new ArrayList<>(darkPositionIdMaps.size());
        //没有查询到的岗位均为处理失败的
        for (Long darkPositionId : darkPositionIdMaps.keySet()) {
            // positionDynMap holds every returned row, so a null here means the query did not find
            // the id.
            if (positionDynMap.get(darkPositionId) == null) {
                failedDarkPositionIds.add(darkPositionId);
            }
        }
        IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();

        // TX.requiresNew opens an independent transaction that commits when try-with-resources
        // closes it, unless markRollback was called first.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Only the group that matches the flag is processed; the other group is reported
                // failed without any call. Example: A has code "1" and B has code "2"; with leader
                // true, A is cancelled and returned in success, and B is returned in failed.
                if (leader) {
                    darkPositionApplication.cancelMainDutyDarkPosition(mainDutyPositionMap);
                    successDarkPositionIds.addAll(mainDutyPositionIds);
                    failedDarkPositionIds.addAll(ordinaryPositionIds);
                } else {
                    darkPositionApplication.handleDarkPositionToBeLeader(ordinaryPositionMap);
                    successDarkPositionIds.addAll(ordinaryPositionIds);
                    failedDarkPositionIds.addAll(mainDutyPositionIds);
                }
            } catch (Exception ex) {
                // 手动事务回滚
                txHandle.markRollback();
                // Only the message is logged, at info level, so the stack trace is lost.
                LOGGER.info(ex.getMessage());
                if (leader) {
                    failedDarkPositionIds.addAll(mainDutyPositionIds);
                    failedDarkPositionIds.addAll(ordinaryPositionIds);
                } else {
                    failedDarkPositionIds.addAll(ordinaryPositionIds);
                    failedDarkPositionIds.addAll(mainDutyPositionIds);
                }
            }
        }

        Map<String, List<Long>> relatedMap = Maps.newHashMapWithExpectedSize(positionDyns.length);
        relatedMap.put("success", successDarkPositionIds);
        relatedMap.put("failed", failedDarkPositionIds);

        // Code 200 is returned even when every id failed; callers must read the failed list inside
        // data.
        return buildSuccessResult(200, "", relatedMap);
    }

    /**
     * 处理 handlePositionIsLeader_v2
     *
     * @param darkPositionIdMaps darkPositionIdMaps 暗编制id与生效日期
     * @param leader             leader:true 取消负责人，else 设为负责人
     * @param adminOrgId         adminOrgId:管理单位id
     * @return result 结果
     */
    @Override
    public Map<String, Object> handlePositionIsLeaderV2(Map<Long, Date> darkPositionIdMaps, boolean leader, long adminOrgId) {
        // Same empty-input and date checks as the first version, with the same codes and messages.
        if (CollectionUtils.isEmpty(darkPositionIdMaps)) {
            return buildSuccessResult(201, "darkPositionIds is empty", null);
        }

        //参数校验
        List<Long> effdtEmpty = new ArrayList<>(darkPositionIdMaps.size());
        List<Long> effdtFuture = new ArrayList<>(darkPositionIdMaps.size());
        for (Map.Entry<Long, Date> entry : darkPositionIdMaps.entrySet()) {
            if (entry.getValue() == null) {
                effdtEmpty.add(entry.getKey());
            } else if (entry.getValue().after(new Date())) {
                effdtFuture.add(entry.getKey());
            }
        }
        if (!effdtEmpty.isEmpty()) {
            return buildSuccessResult(201, "effdt is empty", effdtEmpty);
        }
        if (!effdtFuture.isEmpty()) {
            return buildSuccessResult(201, "effdt can not be a future date", effdtFuture);
        }

        // Unlike the first version, this method does not filter by the leader code, and ids the
        // query does not find are added to neither list.
        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryDarkPositionById(new ArrayList<>(darkPositionIdMaps.keySet()));

        //key-岗位对象,value-生效日期 待正负岗位
        Map<DynamicObject, Date> ordinaryPositionMap = new HashMap<>(positionDyns.length);
        //满足正负岗位的岗位id
        List<Long> ordinaryPositionIds = new ArrayList<>(positionDyns.length);

        for (DynamicObject position : positionDyns) {
            // Every found position goes to the one group, keyed by its row, with the date the
            // caller gave for its id.
            ordinaryPositionMap.put(position, darkPositionIdMaps.get(position.getLong("id")));
            ordinaryPositionIds.add(position.getLong("id"));
        }
        //处理成功的id
        List<Long> successDarkPositionIds = new ArrayList<>(darkPositionIdMaps.size());
        //处理失败的id
        List<Long> failedDarkPositionIds = new ArrayList<>(darkPositionIdMaps.size());
        IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (leader) {
                    // The id list is logged as JSON before the call, together with the admin org,
                    // so the log shows each attempt even if it fails.
                    LOGGER.info("cancelChargePersonV2#adminOrgId={},ordinaryPositionIds={}", adminOrgId, SerializationUtils.toJsonString(ordinaryPositionIds));
                    // adminOrgId is passed through unchanged; only the called method uses it.
                    darkPositionApplication.cancelMainDutyDarkPositionV2(ordinaryPositionMap, adminOrgId);
                } else {
                    LOGGER.info("addChargePersonV2#adminOrgId={},ordinaryPositionIds={}", adminOrgId, SerializationUtils.toJsonString(ordinaryPositionIds));
                    darkPositionApplication.handleDarkPositionToBeLeaderV2(ordinaryPositionMap, adminOrgId);
                }
                // The result is all or nothing: one exception rolls back the whole batch, and
                // every id is then reported failed.
                successDarkPositionIds.addAll(ordinaryPositionIds);
            } catch (Exception ex) {
                // 手动事务回滚
                txHandle.markRollback();
                LOGGER.info(ex.getMessage());
                failedDarkPositionIds.addAll(ordinaryPositionIds);
            }
        }

        Map<String, List<Long>> relatedMap = Maps.newHashMapWithExpectedSize(positionDyns.length);
        relatedMap.put("success", successDarkPositionIds);
        relatedMap.put("failed", failedDarkPositionIds);

        return buildSuccessResult(200, "", relatedMap);
    }

    /**
     * <p>
     * 构造返回结果
     *
     * @param resultCode         结果编码
     * @param ErrMsg             返回码信息
     * @param data               返回数据
     * @return 返回键值对
     */
    private static Map<String, Object> buildSuccessResult(int resultCode, String ErrMsg, Object data) {
        // Used for both success (200) and validation failure (201) results despite its name. The
        // data value may be null, a list of ids, or a map of success and failed lists, so callers
        // must check the code before casting.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("code", resultCode);
        result.put("ErrMsg", ErrMsg);
        result.put("data", data);
        return result;
    }

    /**
     * Each entry carries a dark position id and a hire date. Entries with a missing or zero id, or
     * with no date, are skipped silently. The call returns 200 even when nothing is upgraded, and
     * returns 201 only when the write step fails and is rolled back.
     */
    @Override
    public Map<String, Object> darkPosFromEmployedDataUpgrade(List<Map<String, Object>> darkPositionIdToBsedMapList) {
        if (CollectionUtils.isEmpty(darkPositionIdToBsedMapList)) {
            LOGGER.info("darkPosFromEmployedDataUpgrade-darkPositionIdToBsedMapList is empty");
            // Empty input counts as success here, while the leader methods answer empty input with
            // 201.
            return buildSuccessResult(200,"", null);
        }
        // Logs the full input list, which can make this log line very large for big batches.
        LOGGER.info("darkPosFromEmployedDataUpgrade-start darkPositionIdToBsedMapListSize={}， darkPositionIdToBsedMapList={}", darkPositionIdToBsedMapList.size(), darkPositionIdToBsedMapList);
        //1 暗编新增数据的初版日期
        Map<Long, List<DynamicObject>> idToVersionsMap = getDarkFirstVersion(darkPositionIdToBsedMapList);
        LOGGER.info("darkPosFromEmployedDataUpgrade-step1 executed");
        //2 根据初版日期 & 入职日期 判断哪些需要升级
        List<DynamicObject> upgradeDarkPosList = getNeedUpgradeData(darkPositionIdToBsedMapList, idToVersionsMap);
        LOGGER.info("darkPosFromEmployedDataUpgrade-step2 executed");
        // Only the writes run in the new transaction, so a failure in any of the three service
        // calls or the history update rolls back all of them together.
        try (TXHandle txHandle = TX.requiresNew()) {
            // 3 升级数据
            try {
                upgradeData(upgradeDarkPosList);
            } catch (Exception ex) {
                txHandle.markRollback();
                LOGGER.info("darkPosFromEmployedDataUpgrade-updatetable error");
                LOGGER.info(ex.getMessage());
                // The early return still leaves the try-with-resources block, so the handle is
                // closed after markRollback.
                return buildSuccessResult(201, "darkPosFromEmployedDataUpgrade-updatetable error", null);
            }
        }
        LOGGER.info("darkPosFromEmployedDataUpgrade-step3 executed");
        LOGGER.info("darkPosFromEmployedDataUpgrade-end success");
        return buildSuccessResult(200,"", null);
    }

    /**
     * The first query keeps only enabled dark positions by boid, and the second loads the first
     * versions for those boids. Ids that are not enabled drop out here, and step 2 later logs them
     * as "darkpos not exist".
     */
    private Map<Long, List<DynamicObject>> getDarkFirstVersion(List<Map<String, Object>> darkPositionIdToBsedMapList) {
        List<Long> darkPosIdList = darkPositionIdToBsedMapList.stream().filter(map -> !isParamInValid(map)).map(map -> (Long) map.get(PARAM_DARKPOSID)).collect(Collectors.toList());
        DynamicObject[] enableDarkPos = PositionQueryRepository.getInstance().queryEnableDarkPosByBoid(darkPosIdList);
        List<Long> enableDarkPosIds = Arrays.stream(enableDarkPos).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        DynamicObject[] darkPos = PositionQueryRepository.getInstance().queryDarkPosFirstVersionByBoid(enableDarkPosIds);
        // groupingBy always builds a list per boid; getNeedUpgradeData reads only the list's first
        // element.
        return Arrays.stream(darkPos).collect(Collectors.groupingBy(dyn -> dyn.getLong("boid")));
    }

    private List<DynamicObject> getNeedUpgradeData(List<Map<String, Object>> darkPositionIdToBsedMapList, Map<Long, List<DynamicObject>> idToVersionsMap) {
        List<DynamicObject> upgradeDarkPosList = new ArrayList<>(10);
        // Counts from 1 and is used only in log lines, so skipped entries still advance it.
        int index = 0;
        for (Map<String, Object> map : darkPositionIdToBsedMapList) {
            index++;
            //参数校验
            Long darkPosId = (Long) map.get(PARAM_DARKPOSID);
            Date bsed = (Date) map.get(PARAM_BSED);
            LOGGER.info("darkPosFromEmployedDataUpgrade-executing_index={}, darkPosId={}, bsed={}", index, darkPosId, bsed);
            // Same test as isParamInValid; it is repeated because this loop walks the unfiltered
            // input list.
            if (null == darkPosId || darkPosId.equals(0L) || null == bsed) {
                LOGGER.info("darkPosFromEmployedDataUpgrade-executing_index={}, darkPosId={}, bsed={}, param is wrong", index, darkPosId, bsed);
                continue;
            }
            List<DynamicObject> versionList = idToVersionsMap.get(darkPosId);
            if (null == versionList) {
                LOGGER.info("darkPosFromEmployedDataUpgrade-executing index={}, darkPosId={}, darkpos not exist", index, darkPosId);
                continue;
            }
            // Any further rows for the same boid are ignored; which row comes first depends on the
            // query's result order.
            DynamicObject firstVersion = versionList.get(0);
            Date vbsed = firstVersion.getDate("bsed");
            Date vfirstbsed = firstVersion.getDate("firstbsed");
            //入职日期早于初版生效日期时才需要升级
            if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(bsed), HRDateTimeUtils.truncateDate(vbsed))) {
                // upgradeData stamps firstbsed with the new start date. Running the same input
                // again finds the hire date not before firstbsed and logs "already upgrade"
                // instead of moving the date twice.
                if (vfirstbsed == null || HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(bsed), HRDateTimeUtils.truncateDate(vfirstbsed))) {
                    String vdatastatus = firstVersion.getString("datastatus");
                    // For status "-2", the old start date vbsed was read before any change. bsled
                    // becomes the day before the old start, then bsed moves back: old start day 10
                    // and hire day 7 give bsled day 9 and bsed day 7.
                    if (HRStringUtils.equals(vdatastatus, "-2")) {
                        firstVersion.set("bsled", HRDateTimeUtils.addDay(vbsed, -1L));
                        // The untruncated hire date is stored, so any time part the caller passed
                        // is kept.
                        firstVersion.set("bsed", bsed);
                    } else if (HRStringUtils.equals(vdatastatus, "1") || HRStringUtils.equals(vdatastatus, "2")) {
                        firstVersion.set("bsed", bsed);
                    } else {
                        // Rows with any other status are neither changed nor added, so they are
                        // not upgraded.
                        LOGGER.info("darkPosFromEmployedDataUpgrade-executing_index={}, darkPosId={}, vdatastatus={}, datastauts wrong", index, darkPosId, vdatastatus);
                        continue;
                    }
                    // The row added is the same object held in idToVersionsMap; it was changed in
                    // place above.
                    upgradeDarkPosList.add(firstVersion);
                } else {
                    LOGGER.info("darkPosFromEmployedDataUpgrade-executing_index={}, darkPosId={}, bsed={}, vfirstbsed={}, already upgrade", index, darkPosId, bsed, vfirstbsed);
                }
            } else {
                LOGGER.info("darkPosFromEmployedDataUpgrade-executing_index={}, darkPosId={}, bsed={}, vbsed={}, day right", index, darkPosId, bsed, vbsed);
            }
        }
        LOGGER.info("darkPosFromEmployedDataUpgrade-executing_data={}", upgradeDarkPosList);
        return upgradeDarkPosList;
    }

    private void upgradeData(List<DynamicObject> upgradeDarkPosList) {
        // An empty list makes the method do nothing, so nothing is written.
        if (upgradeDarkPosList.size() > 0) {
            this.workRoleServiceApplication.updateWorkRole(upgradeDarkPosList);
            this.dutyWorkRoleServiceApplication.updateDutyRole(upgradeDarkPosList);
            // The role updates and batchChange all receive the changed first versions, in this
            // order, before the history rows are reloaded.
            this.positionService.batchChange(upgradeDarkPosList.toArray(new DynamicObject[0]));
            List<Long> upgradeDarkPosBoidList = upgradeDarkPosList.stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
            // Reloads every history row of each changed boid inside the same transaction, so the
            // stamps below apply to all versions, not only the first.
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryAllHisData(upgradeDarkPosBoidList);
            Map<Long, List<DynamicObject>> idToHisDataMap = Arrays.stream(positions).collect(Collectors.groupingBy(dyn -> dyn.getLong("boid")));
            List<DynamicObject> allDataList = new ArrayList<>();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
            for (DynamicObject pos : upgradeDarkPosList) {
                long boid = pos.getLong("boid");
                Date bsed = pos.getDate("bsed");
                List<DynamicObject> hisDatas = idToHisDataMap.get(boid);
                // A boid with no history rows is skipped, so its firstbsed is not stamped and a
                // later run may change it again.
                if (CollectionUtils.isEmpty(hisDatas)) {
                    continue;
                }
                for (DynamicObject his : hisDatas) {
                    // Both fields get the new start date on every version; the check in
                    // getNeedUpgradeData relies on firstbsed.
                    his.set("firstbsed",bsed);
                    his.set("establishmentdate",bsed);
                }
                allDataList.addAll(hisDatas);
            }
            if (allDataList.size() > 0) {
                // All history rows are written in one batch update through the helper for
                // hbpm_positionhr.
                serviceHelper.update(allDataList.toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * Returns true when the id is null or zero, or when the date is null; getDarkFirstVersion uses
     * it to drop those entries before querying.
     */
    private boolean isParamInValid(Map<String, Object> map) {
        Long darkPosId = (Long) map.get(PARAM_DARKPOSID);
        Date bsed = (Date) map.get(PARAM_BSED);
        return (null == darkPosId || darkPosId.equals(0L) || null == bsed);
    }


}
