/*
 * Marks and undoes initialisation batches across two entities, positions and standard positions,
 * which are listed in ENTITIES and handled in that order. refreshInitStatus loads every row whose
 * initbatch matches, overwrites initstatus and saves. rollbackPosition counts the matching rows
 * first and then deletes them. Both methods write inside one TX.required() scope per call and mark
 * it for rollback on any RuntimeException, so a failure on the second entity also discards the
 * first entity's writes. Both share batchFilter and report per-entity row counts, or code 201 when
 * every count is zero.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.position.IInitPositionApplication;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 岗位初始化：刷新某批次初始化数据的状态、回滚某批次生成的数据。
 * 一个批次的数据是 initbatch 为该批次的岗位（hbpm_positionhr）与标准岗位（hbpm_stposition）的全部行（当前数据与各版本）。
 */
public class InitPositionApplicationImpl implements IInitPositionApplication {

    /**
     * Every loop and count map walks this array, so the order only decides which entity is written
     * first.
     */
    private static final String[] ENTITIES = {"hbpm_positionhr", "hbpm_stposition"};

    /** 初始化完成 */
    private static final String INIT_STATUS_FINISHED = "2";

    /**
     * 刷新某批次的初始化状态。
     *
     * @param info {@code initbatch} 初始化批次（必填）、{@code initstatus} 新状态（空则 "2" 初始化完成）
     * @return data：{hbpm_positionhr: 更新的岗位行数, hbpm_stposition: 更新的标准岗位行数}；批次为空或无数据时 code 201
     */
    @Override
    public Map<String, Object> refreshInitStatus(Map<String, Object> info) {
        // A null info map is treated like a missing batch instead of throwing.
        Object initBatch = info == null ? null : info.get("initbatch");
        if (initBatch == null || initBatch.toString().isEmpty()) {
            return PositionUtils.buildSuccessResult(201, "initbatch is empty.", null);
        }
        Object initStatus = info.get("initstatus");
        // An absent or empty initstatus falls back to "2", so a call with only initbatch marks the
        // batch finished.
        String status = initStatus == null || initStatus.toString().isEmpty() ? INIT_STATUS_FINISHED : initStatus.toString();
        Map<String, Object> counts = new HashMap<>(4);
        try (TXHandle txHandle = TX.required()) {
            try {
                for (String entity : ENTITIES) {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
                    DynamicObject[] rows = helper.loadDynamicObjectArray(batchFilter(initBatch));
                    for (DynamicObject row : rows) {
                        row.set("initstatus", status);
                    }
                    helper.update(rows);
                    counts.put(entity, rows.length);
                }
            } catch (RuntimeException e) {
                // Rethrowing after markRollback lets the caller see the original error, and
                // nothing from either entity is committed.
                txHandle.markRollback();
                throw e;
            }
        }
        // The counts are Integer values from rows.length. For example, 0 and 0 gives 201 with null
        // data, while 2 and 0 gives 200 with both counts; the zero-row updates have still run.
        if (counts.values().stream().allMatch(count -> (int) count == 0)) {
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        return PositionUtils.buildSuccessResult(200, "", counts);
    }

    /**
     * 回滚某批次：删除该批次初始化生成的岗位与标准岗位（当前数据与各版本）。
     *
     * @return data：{hbpm_positionhr: 删除的岗位行数, hbpm_stposition: 删除的标准岗位行数}；无数据时 code 201
     */
    @Override
    public Map<String, Object> rollbackPosition(long initBatch) {
        Map<String, Object> counts = new HashMap<>(4);
        // Counting happens before and outside the transaction, so the returned numbers are those
        // read here, not what deleteByFilter reports.
        for (String entity : ENTITIES) {
            counts.put(entity, new HRBaseServiceHelper(entity).count(batchFilter(initBatch)));
        }
        if (counts.values().stream().allMatch(count -> (int) count == 0)) {
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                for (String entity : ENTITIES) {
                    new HRBaseServiceHelper(entity).deleteByFilter(batchFilter(initBatch));
                }
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return PositionUtils.buildSuccessResult(200, "", counts);
    }

    /**
     * The batch is compared as text, so a Long 9 and the string "9" build the same filter.
     */
    private static QFilter[] batchFilter(Object initBatch) {
        return new QFilter[]{new QFilter("initbatch", "=", initBatch.toString())};
    }
}
