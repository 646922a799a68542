/*
 * Turns a set of positions, each with an effective date, into leader or non-leader versions and
 * keeps their duty roles in step. All four public methods delegate to changeLeader with a target
 * flag and an admin org id. changeLeader collects changed position versions, changed duty role
 * versions and new duty roles, then saves them through WorkRoleNewHisUtils in at most two calls.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 暗编岗位的负责人处理。岗位 isleader "1" 为负责人、"2" 为非负责人；负责人岗位对其负责的组织有一个职责角色
 * （hbpm_dutyroles：position 岗位 boid，adminorg 组织，mainpeoincharge "1"，enable 启用与否）。
 * 都从给定日期起生成新版本（历史模型）；失败抛异常，由调用方回滚。
 */
public class DarkPositionApplicationImpl implements IDarkPositionApplication {

    private static final String POSITION = "hbpm_positionhr";

    private static final String DUTY_ROLE = "hbpm_dutyroles";

    /**
     * 取消岗位的负责人：isleader 改为 "2"，其行政组织（adminorg）的职责角色禁用。
     */
    @Override
    public void cancelMainDutyDarkPosition(Map<DynamicObject, Date> positionToEffDate) {
        changeLeader(positionToEffDate, 0L, false);
    }

    /**
     * 岗位设为负责人：isleader 改为 "1"，其行政组织的职责角色启用（没有则新建）。
     */
    @Override
    public void handleDarkPositionToBeLeader(Map<DynamicObject, Date> positionToEffDate) {
        changeLeader(positionToEffDate, 0L, true);
    }

    /**
     * 同 cancelMainDutyDarkPosition，职责角色为管理单位 adminOrgId 的。
     */
    @Override
    public void cancelMainDutyDarkPositionV2(Map<DynamicObject, Date> positionToEffDate, long adminOrgId) {
        changeLeader(positionToEffDate, adminOrgId, false);
    }

    /**
     * 同 handleDarkPositionToBeLeader，职责角色为管理单位 adminOrgId 的。
     */
    @Override
    public void handleDarkPositionToBeLeaderV2(Map<DynamicObject, Date> positionToEffDate, long adminOrgId) {
        changeLeader(positionToEffDate, adminOrgId, true);
    }

    /**
     * An adminOrgId of 0 means each position's own adminorg. For example, 0 with a position in org
     * 100 targets the duty role for 100, while 200 targets org 200 for every position.
     */
    private void changeLeader(Map<DynamicObject, Date> positionToEffDate, long adminOrgId, boolean toBeLeader) {
        // The leader flag and the duty role enable value move together: isleader 1 goes with
        // enable 1, and isleader 2 goes with enable 0.
        String isLeader = toBeLeader ? "1" : "2";
        String enable = toBeLeader ? "1" : "0";
        HRBaseServiceHelper dutyHelper = new HRBaseServiceHelper(DUTY_ROLE);
        List<DynamicObject> positions = new ArrayList<>(positionToEffDate.size());
        List<DynamicObject> dutyVersions = new ArrayList<>(positionToEffDate.size());
        List<DynamicObject> newDutyRoles = new ArrayList<>(positionToEffDate.size());
        for (Map.Entry<DynamicObject, Date> entry : positionToEffDate.entrySet()) {
            DynamicObject position = entry.getKey();
            // The truncated date is used both to pick the base version and as the new bsed.
            Date bsed = HRDateTimeUtils.truncateDate(entry.getValue());
            long positionId = WorkRoleNewHisUtils.boidOf(position);
            // A position that already holds the target flag gets no new version, but its duty role
            // is still checked below.
            if (!isLeader.equals(position.getString("isleader"))) {
                DynamicObject version = WorkRoleNewHisUtils.getDy4ChgProp(
                        Collections.singletonList(WorkRoleNewHisUtils.versionAt(position, bsed))).get(0);
                version.set("isleader", isLeader);
                version.set("bsed", bsed);
                positions.add(version);
            }
            long orgId = adminOrgId != 0L ? adminOrgId : position.getLong("adminorg");
            // Only the current duty role version for this position boid and org is considered.
            DynamicObject dutyRole = dutyHelper.loadDynamicObject(new QFilter[]{new QFilter("position", "=", positionId),
                new QFilter("adminorg", "=", orgId), HisFieldNameConstants.FILTER_IS_CURRENT_VERSION});
            // Cancelling leadership when no duty role exists does nothing. Becoming leader creates
            // a role numbered and named after the position.
            if (dutyRole == null && toBeLeader) {
                DynamicObject newDutyRole = dutyHelper.generateEmptyDynamicObject();
                newDutyRole.set("number", position.getString("number"));
                newDutyRole.set("name", position.getString("name"));
                newDutyRole.set("position", positionId);
                newDutyRole.set("adminorg", orgId);
                newDutyRole.set("mainpeoincharge", "1");
                newDutyRole.set("enable", enable);
                newDutyRole.set("bsed", bsed);
                newDutyRoles.add(newDutyRole);
            } else if (dutyRole != null && !enable.equals(dutyRole.getString("enable"))) {
                DynamicObject version = WorkRoleNewHisUtils.getDy4ChgProp(
                        Collections.singletonList(WorkRoleNewHisUtils.versionAt(dutyRole, bsed))).get(0);
                version.set("enable", enable);
                version.set("bsed", bsed);
                dutyVersions.add(version);
            }
        }
        // New ids are set only on changed versions. New duty roles are appended afterwards, so
        // setNewId does not touch them.
        WorkRoleNewHisUtils.setNewId(positions);
        WorkRoleNewHisUtils.setNewId(dutyVersions);
        dutyVersions.addAll(newDutyRoles);
        // Each entity is saved only when it has rows, and positions are saved before duty roles.
        if (!positions.isEmpty()) {
            WorkRoleNewHisUtils.saveVersion(POSITION, positions);
        }
        if (!dutyVersions.isEmpty()) {
            WorkRoleNewHisUtils.saveVersion(DUTY_ROLE, dutyVersions);
        }
    }
}
