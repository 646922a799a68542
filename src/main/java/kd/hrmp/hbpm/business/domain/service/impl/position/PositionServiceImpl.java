/*
 * Saves adjusted position versions in place and recomputes each one's datastatus from its dates.
 * Where a version now starts before the current row but still reaches it, the current row's start
 * is moved back too.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

/**
 * 岗位（hbpm_positionhr）领域服务。
 */
public class PositionServiceImpl implements IPositionService {

    /**
     * 按传入的岗位版本（含调整后的 bsed/bsled）原地更新，数据状态随生效日期重算。
     */
    @Override
    public void batchChange(DynamicObject[] positions) {
        Date today = HRDateTimeUtils.getNowDate();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        List<DynamicObject> currents = new ArrayList<>();
        for (DynamicObject position : positions) {
            boolean expired = position.getDate("bsled") != null && position.getDate("bsled").before(today);
            // With today T, a bsed after T gives "-1". A bsed before T with a bsled before T gives
            // "2". Anything else gives "1". bsed must be set.
            position.set("datastatus", position.getDate("bsed").after(today) ? "-1" : expired ? "2" : "1");
            // 当前数据与该版本同起（该版本即最新版本）时一并提前
            DynamicObject current = helper.loadDynamicObject(position.getLong("boid"));
            // Example: the current row starts on day 100 and a version is moved to day 80, with no
            // end or an end on or after day 100, so the current row moves to day 80. An end on day
            // 90 leaves the current row alone.
            if (current != null && position.getDate("bsed").before(current.getDate("bsed"))
                    && (position.getDate("bsled") == null || !position.getDate("bsled").before(current.getDate("bsed")))) {
                current.set("bsed", position.getDate("bsed"));
                current.set("datastatus", position.getString("datastatus"));
                currents.add(current);
            }
        }
        // Versions are saved before the current rows collected above.
        helper.update(positions);
        helper.update(currents.toArray(new DynamicObject[0]));
    }
}
