/*
 * Version helpers for entities under the history model, where versions are grouped by boid and
 * boidOf falls back to id, so a current row is found by an input's boid or id. changeProp is the
 * main path. It resolves each input to its current row. It then either builds a new version on the
 * version in effect at bsed, copying only the fields set on the input, gives it a new id and saves
 * it through the history model. Or, in revise mode, it writes those fields onto the current row
 * and its latest version and updates them in place. moveFirstVersion separately moves the earliest
 * version to an earlier date.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * 历史模型数据（工作角色、职责角色、汇报关系、项目角色、岗位）的版本工具。
 * <p>
 * 属性变更的 opType：{@code "1"} 变更，以传入数据的 bsed（空则今天）生成新版本；
 * {@code "2"} 修订，不生成新版本，直接改当前数据及其最新版本。
 */
public class WorkRoleNewHisUtils {

    /** 属性变更：生成新版本 */
    public static final String OP_CHANGE = "1";

    /** 属性变更：修订当前版本 */
    public static final String OP_REVISE = "2";

    /** 不随属性变更拷贝的字段（主键与历史字段） */
    private static final List<String> HIS_FIELDS = Arrays.asList("id", "boid", "iscurrentversion", "datastatus",
            "bsed", "bsled", "firstbsed");

    /**
     * 给每个新版本数据分配新的 id（boid 不变，仍指向当前数据）。
     */
    public static void setNewId(List<DynamicObject> dyns) {
        if (dyns.isEmpty()) {
            return;
        }
        // One batch call reserves as many ids as there are rows, under the first row's entity
        // name, so every row must belong to that entity.
        long[] ids = ORM.create().genLongIds(dyns.get(0).getDataEntityType().getName(), dyns.size());
        for (int i = 0; i < dyns.size(); i++) {
            dyns.get(i).set("id", ids[i]);
        }
    }

    /**
     * 以当前数据（完整对象）为底拷贝出待变更的新版本数据：boid 为当前数据的 id，id 为 0（用 setNewId 分配）。
     */
    public static List<DynamicObject> getDy4ChgProp(List<DynamicObject> dyns) {
        List<DynamicObject> result = new ArrayList<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            DynamicObject newDy = new HRBaseServiceHelper(dyn.getDataEntityType().getName()).generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, newDy);
            // boid is set after the copy so the new version points at the business id whether the
            // source is the current row or an older version.
            newDy.set("boid", boidOf(dyn));
            newDy.set("iscurrentversion", false);
            result.add(newDy);
        }
        return result;
    }

    /**
     * 当前数据 current 在 date（空则今天）生效的版本（完整对象），没有时为 current 本身：往前的日期上生成新版本时以它为底。
     */
    public static DynamicObject versionAt(DynamicObject current, Date date) {
        DynamicObject version = new HRBaseServiceHelper(current.getDataEntityType().getName()).loadDynamicObject(
                PositionQueryRepository.versionAt("boid", Collections.singletonList(boidOf(current)),
                    date == null ? HRDateTimeUtils.getNowDate() : date));
        return version == null ? current : version;
    }

    /**
     * 数据的 boid：有 boid 取 boid，否则取 id。
     */
    public static long boidOf(DynamicObject dyn) {
        long boid = dyn.getLong("boid");
        return boid != 0L ? boid : dyn.getLong("id");
    }

    /**
     * 经历史模型保存（新数据生成当前数据与首版本，已有数据从 bsed 起生成新版本）；失败抛 KDBizException。
     */
    public static HisResponse<VersionChangeRespData> saveVersion(String entity, List<DynamicObject> dyns) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(entity);
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setAtomicTrans(false);
        param.setHisDyns(dyns.toArray(new DynamicObject[0]));
        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(param);
        // Any code other than the string "200" is turned into a KDBizException that carries the
        // response message.
        if (!"200".equals(response.getCode())) {
            throw new KDBizException(response.getMessage());
        }
        return response;
    }

    /**
     * 按 id 加载当前数据（完整对象）。
     */
    public static DynamicObject[] loadCurrent(String entity, Collection<Long> ids) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(PositionQueryRepository.current("id", ids));
    }

    /**
     * 属性变更：把每个传入数据（id 或 boid 指向当前数据）上设过的非历史字段带到当前数据上。
     * opType "1" 从传入的 bsed（空则今天）生成新版本；"2" 修订当前数据及其最新版本。
     * 找不到的当前数据抛 KDBizException。
     *
     * @return 变更的当前数据 id
     */
    public static List<Long> changeProp(String entity, String opType, List<DynamicObject> props) {
        List<Long> ids = new ArrayList<>(props.size());
        // The returned list holds these resolved ids in input order, one per input, duplicates
        // included.
        props.forEach(prop -> ids.add(boidOf(prop)));
        DynamicObject[] currents = loadCurrent(entity, ids);
        List<Long> missing = new ArrayList<>(ids);
        // What stays in missing has no current row; e.g. ids [7, 9] with only 7 loaded leaves [9],
        // and the whole batch fails before anything is written.
        Arrays.stream(currents).forEach(cur -> missing.removeIf(id -> id == cur.getLong("id")));
        if (!missing.isEmpty()) {
            throw new KDBizException("data not exist: " + missing);
        }
        List<DynamicObject> changes = new ArrayList<>(props.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (DynamicObject prop : props) {
            // The existence check above guarantees a match, so get() cannot fail here.
            DynamicObject current = Arrays.stream(currents).filter(cur -> cur.getLong("id") == boidOf(prop))
                    .findFirst().get();
            if (OP_CHANGE.equals(opType)) {
                Date bsed = prop.getDate("bsed") == null ? HRDateTimeUtils.getNowDate() : prop.getDate("bsed");
                // The base is the version in effect at bsed rather than the current row, so a
                // back-dated change keeps that period's values for fields the input did not set.
                DynamicObject newDy = getDy4ChgProp(Arrays.asList(versionAt(current, bsed))).get(0);
                copyChanged(prop, newDy);
                newDy.set("bsed", bsed);
                changes.add(newDy);
            } else {
                // Non-current versions that pass the history data status filter, newest bsed
                // first; only versions[0] is revised.
                DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("boid", "=", current.getLong("id")), new QFilter("iscurrentversion", "=", "0"),
                    HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS}, "bsed desc");
                // The same dirty fields go onto both rows so the current row and its latest
                // version stay in step; no new id or version is created.
                copyChanged(prop, current);
                changes.add(current);
                if (versions.length > 0) {
                    copyChanged(prop, versions[0]);
                    changes.add(versions[0]);
                }
            }
        }
        if (OP_CHANGE.equals(opType)) {
            setNewId(changes);
            saveVersion(entity, changes);
        } else {
            helper.update(changes.toArray(new DynamicObject[0]));
        }
        return ids;
    }

    /**
     * 把某数据的首版本提前到 bsed：首版本（最早的未废弃版本）晚于 bsed 时，其 bsed 改为该日期并重算状态，
     * 所有版本与当前数据的 firstbsed 改为该日期；当前数据与首版本同起时一并提前。
     */
    public static void moveFirstVersion(String entity, long boid, Date bsed) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boid),
            HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS}, "bsed asc");
        DynamicObject first = Arrays.stream(rows).filter(row -> !row.getBoolean("iscurrentversion")).findFirst()
                .orElse(null);
        // Proceeds only when a non-current version exists and dayBefore(bsed, its bsed) holds, so
        // a later or equal date leaves every row untouched.
        if (first == null || !HRDateTimeUtils.dayBefore(bsed, first.getDate("bsed"))) {
            return;
        }
        Date oldBsed = first.getDate("bsed");
        for (DynamicObject row : rows) {
            // The current row moves too when its bsed is not after the old first bsed, meaning it
            // began with the first version; && binds tighter than ||.
            if (row == first || row.getBoolean("iscurrentversion") && !HRDateTimeUtils.dayAfter(row.getDate("bsed"), oldBsed)) {
                row.set("bsed", bsed);
                // Status is recomputed because moving bsed into the past can turn a pending
                // version into an effective one.
                row.set("datastatus", dataStatus(bsed, row.getDate("bsled")));
            }
            row.set("firstbsed", bsed);
        }
        helper.update(rows);
    }

    /**
     * 按生效区间得出版本状态："-1" 待生效，"1" 生效中，"2" 已失效。
     */
    private static String dataStatus(Date bsed, Date bsled) {
        Date today = HRDateTimeUtils.getNowDate();
        // bsed after today gives pending "-1"; otherwise bsled before today gives expired "2", and
        // a null bsled counts as open-ended, e.g. bsed yesterday with no bsled gives "1".
        if (HRDateTimeUtils.dayAfter(bsed, today)) {
            return "-1";
        }
        return bsled != null && HRDateTimeUtils.dayBefore(bsled, today) ? "2" : "1";
    }

    private static void copyChanged(DynamicObject from, DynamicObject to) {
        // Only properties marked dirty on the source are copied, so fields never set on it leave
        // the target unchanged; history fields and properties the target lacks are skipped.
        for (IDataEntityProperty property : from.getDataEntityState().GetDirtyProperties()) {
            if (!HIS_FIELDS.contains(property.getName()) && to.containsProperty(property.getName())) {
                to.set(property.getName(), from.get(property.getName()));
            }
        }
    }
}
