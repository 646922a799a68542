/*
 * Turns a history-model save result for project roles into change-event rows.
 * handleProRoleEventByHisResponse walks the new versions in the response and skips current rows.
 * For each remaining version it finds the previous version through getBeforeVid, then saves all
 * events in one call. handleChangeEvent is a static entry point with reordered parameters that
 * delegates to the shared instance. One helper writes events and the other queries project roles.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

/**
 * 项目角色变动事件：每个新生成的项目角色版本记一条变动事件（hbpm_projrolechangeevent），
 * 记下变动前后的版本id、变动场景、类型和操作，供其他服务读取。
 */
public class ProjRoleChangeEvent {

    private static final ProjRoleChangeEvent INSTANCE = new ProjRoleChangeEvent();

    private final HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hbpm_projrolechangeevent");

    private final HRBaseServiceHelper projectRoleHelper = new HRBaseServiceHelper("hbpm_projectroles");

    public static ProjRoleChangeEvent getInstance() {
        return INSTANCE;
    }

    /**
     * 按历史模型的保存结果记录变动事件
     *
     * @param hisResponse    历史模型保存结果
     * @param changeScene    变动场景
     * @param changeType     变动类型
     * @param changeOperate  变动操作
     * @param relatedEventId 关联的上游事件id，没有时为 0
     */
    public void handleProRoleEventByHisResponse(HisResponse<VersionChangeRespData> hisResponse, Long changeScene,
            Long changeType, Long changeOperate, long relatedEventId) {
        // A null response, a non-200 code or missing data records nothing and raises nothing.
        if (hisResponse == null || !"200".equals(hisResponse.getCode()) || hisResponse.getData() == null) {
            return;
        }
        // One timestamp is shared by all events written in this call.
        Date now = new Date();
        List<DynamicObject> events = new ArrayList<>();
        for (DynamicObject version : hisResponse.getData().getNewDynamicObjects()) {
            // Rows flagged iscurrentversion are skipped, so events are written only for the
            // non-current versions in the response.
            if (version.getBoolean("iscurrentversion")) {
                continue;
            }
            DynamicObject event = eventHelper.generateEmptyDynamicObject();
            event.set("projectrole", version.getLong("boid"));
            // Holds 0 when the role has no earlier version; see getBeforeVid.
            event.set("beforevid", getBeforeVid(version));
            event.set("aftervid", version.getLong("id"));
            event.set("changescene", changeScene);
            event.set("changetype", changeType);
            event.set("changeoperate", changeOperate);
            event.set("relatedevent", relatedEventId);
            event.set("effdate", version.getDate("bsed"));
            event.set("createtime", now);
            events.add(event);
        }
        // Nothing is saved when every new row was a current row.
        if (!events.isEmpty()) {
            eventHelper.save(events.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 同 {@link #handleProRoleEventByHisResponse}，参数顺序为类型、操作、场景
     */
    public static void handleChangeEvent(HisResponse<VersionChangeRespData> hisResponse, Long changeType,
            Long changeOperate, Long changeScene, long relatedEventId) {
        // The instance method takes scene, type, operate while this one takes type, operate,
        // scene; the arguments are reordered here, so callers must follow this signature's order.
        INSTANCE.handleProRoleEventByHisResponse(hisResponse, changeScene, changeType, changeOperate, relatedEventId);
    }

    /**
     * Returns the latest version of the same boid that starts strictly before this version's bsed,
     * limited by the history data-status filter; bsed desc makes row 0 the nearest. For versions
     * starting on days 1, 5 and 9, the day-9 version gets the day-5 id, while the day-1 version
     * matches nothing and gets 0.
     */
    private long getBeforeVid(DynamicObject version) {
        QFilter boidFilter = new QFilter("boid", "=", version.getLong("boid"));
        QFilter notCurrent = new QFilter("iscurrentversion", "=", "0");
        QFilter before = new QFilter("bsed", "<", version.getDate("bsed"));
        DynamicObject[] previous = projectRoleHelper.queryOriginalArray("id",
                new QFilter[]{boidFilter, notCurrent, before, HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS},
                "bsed desc");
        return previous.length == 0 ? 0L : previous[0].getLong("id");
    }
}
