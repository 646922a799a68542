/*
 * Writes and reads versions of project-role records kept under a history model. Every write goes
 * through saveVersion, which wraps the records in a SAVE_VERSION request for HisModelController.
 * saveProjectRoles and disableProjectRoles first stamp a change type, then pass the response
 * through checked, which throws on a failure code. changeProjectRoleByProjectTeam builds new
 * versions only for current roles whose admin org no longer matches their team's parentorg, then
 * raises a change event. getProRoleVersionInfoByVid reads history rows through queryVersions and
 * flattens them with beforeAfter and toMap into field maps keyed by boid.
 */
package kd.hrmp.hbpm.business.application.impl.projectrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * 项目角色应用服务实现：项目角色（hbpm_projectroles，历史模型）的新增、禁用、随项目组变更和版本查询。
 */
public class ProjectRoleApplicationImpl implements IProjectRoleApplication {

    /**
     * ENTITY is used three ways: it binds the helper, it is the entity number in every save
     * request, and it supplies new ids in changeProjectRoleByProjectTeam.
     */
    private static final String ENTITY = "hbpm_projectroles";

    /**
     * VERSION_FIELDS is both the select list in queryVersions and the key set, in order, of each
     * toMap result, so a field added here appears in both places.
     */
    private static final String[] VERSION_FIELDS = {"id", "boid", "number", "name", "projteam", "adminorg",
            "isdutypers", "superroles", "enable", "datastatus", "bsed", "bsled"};

    /**
     * Callers reach this class through getInstance, so they share one instance and one helper.
     */
    private static final ProjectRoleApplicationImpl INSTANCE = new ProjectRoleApplicationImpl();

    /**
     * This helper is bound to ENTITY. It loads current roles, queries history rows and creates
     * empty objects for new versions.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public static ProjectRoleApplicationImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 保存新的项目角色：变动类型为新增，没有创建时间的取当前时间。保存失败抛 KDBizException。
     */
    @Override
    public HisResponse<VersionChangeRespData> saveProjectRoles(List<DynamicObject> projectRoles) {
        // The time is taken once before the loop, so every record without a createtime gets the
        // same value.
        Date now = new Date();
        for (DynamicObject projectRole : projectRoles) {
            // A createtime the caller already set is kept.
            if (projectRole.getDate("createtime") == null) {
                projectRole.set("createtime", now);
            }
            projectRole.set("changetype", ProjectRoleConstants.PR_CHANGE_TYPE_ADD);
        }
        // The batch is saved with the atomic-transaction flag set. Any response code other than
        // "200" becomes a KDBizException.
        return checked(saveVersion(projectRoles, true));
    }

    /**
     * 以新版本保存禁用后的项目角色（调用方已设好 bsed 与 enable）。保存失败抛 KDBizException。
     */
    @Override
    public HisResponse<VersionChangeRespData> disableProjectRoles(List<DynamicObject> projectRoles) {
        // Only changetype is stamped here. The bsed and enable values the caller set are passed
        // through untouched.
        for (DynamicObject projectRole : projectRoles) {
            projectRole.set("changetype", ProjectRoleConstants.CHANGE_TYPE_DISABLE);
        }
        return checked(saveVersion(projectRoles, true));
    }

    /**
     * 项目组变更后，其项目角色的行政组织随项目组的上级组织（parentorg）变更：
     * 组织不同的当前项目角色从项目组的生效日期（bsed，没有时取今天）起生成新版本，并记录变动事件。
     * 项目组的 id 取其 boid（没有时取 id）。
     */
    @Override
    public HisResponse<VersionChangeRespData> changeProjectRoleByProjectTeam(List<DynamicObject> projectTeams) {
        // Teams are keyed by boidOf. If two teams share a key, the later one in the list replaces
        // the earlier one.
        Map<Long, DynamicObject> teamMap = new HashMap<>(projectTeams.size());
        for (DynamicObject team : projectTeams) {
            teamMap.put(WorkRoleNewHisUtils.boidOf(team), team);
        }
        // Only current versions are loaded, as full objects, and only for roles whose projteam is
        // one of the team keys.
        DynamicObject[] projectRoles = helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("projteam", "in", teamMap.keySet()), HisFieldNameConstants.FILTER_IS_CURRENT_VERSION});
        List<DynamicObject> newVersions = new ArrayList<>(projectRoles.length);
        for (DynamicObject projectRole : projectRoles) {
            // Each loaded role's projteam passed the in-filter on the team keys, so this lookup
            // finds its team.
            DynamicObject team = teamMap.get(projectRole.getLong("projteam"));
            long orgId = team.getLong("parentorg");
            // For example, with parentorg 200 and adminorg 100 a new version is built, but with
            // both at 200 the role is skipped.
            if (orgId == projectRole.getLong("adminorg")) {
                continue;
            }
            // A team without bsed makes the new version start from the current date.
            Date bsed = team.getDate("bsed") == null ? HRDateTimeUtils.getNowDate() : team.getDate("bsed");
            DynamicObject newVersion = helper.generateEmptyDynamicObject();
            // The field values come from the role's version at bsed, as returned by
            // WorkRoleNewHisUtils.versionAt.
            HRDynamicObjectUtils.copy(WorkRoleNewHisUtils.versionAt(projectRole, bsed), newVersion);
            // The copy carries the source's id, so it gets a fresh id from ORM to save as a
            // separate version.
            newVersion.set("id", ORM.create().genLongId(ENTITY));
            newVersion.set("adminorg", orgId);
            newVersion.set("bsed", bsed);
            newVersion.set("changetype", ProjectRoleConstants.CHANGE_TYPE_INFO);
            newVersions.add(newVersion);
        }
        // Unlike the other two writes, this save is not atomic and is not passed through checked.
        // A failure code therefore reaches the caller in the returned response instead of as an
        // exception.
        HisResponse<VersionChangeRespData> response = saveVersion(newVersions, false);
        // The event is raised with whatever response the save produced, including an empty batch
        // when no org changed.
        ProjRoleChangeEvent.handleChangeEvent(response, ProjectRoleConstants.CHANGE_TYPE_INFO,
                ProjectRoleConstants.CHANGE_OPERATE_INFO, ProjectRoleConstants.PR_CHANGE_SCENE_UPDATE, 0L);
        return response;
    }

    /**
     * 主责人变更涉及的项目角色版本，按项目角色 boid 分组，每组有 before / after 两个版本（字段见 VERSION_FIELDS）：
     * 当前项目角色（curProRoleId 为其 boid）取最新版本为 after、其前一版本为 before；
     * 变更前主责人所属项目角色（oldMainDutyVid 为版本 id）取该版本为 before、其后一版本为 after。
     * 没有的版本为 null；找不到项目角色或版本时抛 KDBizException。
     */
    @Override
    public Map<Long, Map<String, Map<String, Object>>> getProRoleVersionInfoByVid(Long curProRoleId,
            Long oldMainDutyVid) {
        // Insertion order is kept, so the current role comes first. If the old version belongs to
        // the same boid, the second put replaces the first entry.
        Map<Long, Map<String, Map<String, Object>>> result = new LinkedHashMap<>(4);
        // The rows are history versions sorted newest first. Index 0 is the latest version and
        // index 1 the one before it.
        DynamicObject[] curVersions = queryVersions(new QFilter("boid", "=", curProRoleId), "bsed desc");
        if (curVersions.length == 0) {
            throw new KDBizException(String.format("project role %s has no version", curProRoleId));
        }
        // For example, versions A, B, C in ascending bsed give after C and before B. A single
        // version gives before null.
        result.put(curProRoleId, beforeAfter(curVersions.length > 1 ? curVersions[1] : null, curVersions[0]));
        // A null or zero vid returns only the current role's entry.
        if (oldMainDutyVid == null || oldMainDutyVid == 0L) {
            return result;
        }
        DynamicObject[] oldVersion = queryVersions(new QFilter("id", "=", oldMainDutyVid), "bsed asc");
        if (oldVersion.length == 0) {
            throw new KDBizException(String.format("project role version %s not found", oldMainDutyVid));
        }
        // Only versions of the same boid with a strictly later bsed match. Ascending order makes
        // the first match the immediate successor.
        QFilter later = new QFilter("boid", "=", oldVersion[0].getLong("boid"))
                .and(new QFilter("bsed", ">", oldVersion[0].getDate("bsed")));
        DynamicObject[] nextVersions = queryVersions(later, "bsed asc");
        result.put(oldVersion[0].getLong("boid"),
                beforeAfter(oldVersion[0], nextVersions.length == 0 ? null : nextVersions[0]));
        return result;
    }

    /**
     * This helper returns only history rows (iscurrentversion "0") that pass the shared
     * data-status filter, and only the VERSION_FIELDS columns.
     */
    private DynamicObject[] queryVersions(QFilter filter, String orderBy) {
        QFilter notCurrent = new QFilter("iscurrentversion", "=", "0");
        return helper.queryOriginalArray(String.join(",", VERSION_FIELDS),
                new QFilter[]{filter, notCurrent, HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS}, orderBy);
    }

    /**
     * Both keys are always present, but either value may be null.
     */
    private static Map<String, Map<String, Object>> beforeAfter(DynamicObject before, DynamicObject after) {
        Map<String, Map<String, Object>> map = new HashMap<>(4);
        map.put("before", toMap(before));
        map.put("after", toMap(after));
        return map;
    }

    /**
     * A null version maps to null. Otherwise values are read in VERSION_FIELDS order.
     */
    private static Map<String, Object> toMap(DynamicObject version) {
        if (version == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>(VERSION_FIELDS.length);
        for (String field : VERSION_FIELDS) {
            map.put(field, version.get(field));
        }
        return map;
    }

    /**
     * The list is copied into an array for the request. atomicTrans is passed through to the
     * history controller unchanged.
     */
    private HisResponse<VersionChangeRespData> saveVersion(List<DynamicObject> dyns, boolean atomicTrans) {
        HisVersionParamBo paramBo = new HisVersionParamBo();
        paramBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        paramBo.setEntityNumber(ENTITY);
        paramBo.setAtomicTrans(atomicTrans);
        paramBo.setHisDyns(dyns.toArray(new DynamicObject[0]));
        return HisModelController.getInstance().hisVersionChange(paramBo);
    }

    /**
     * The comparison is made against the string "200", so a null code also throws, using the
     * response's message.
     */
    private static HisResponse<VersionChangeRespData> checked(HisResponse<VersionChangeRespData> response) {
        if (!"200".equals(response.getCode())) {
            throw new KDBizException(response.getMessage());
        }
        return response;
    }
}
