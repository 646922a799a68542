package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Date;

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
        for (DynamicObject position : positions) {
            boolean expired = position.getDate("bsled") != null && position.getDate("bsled").before(today);
            position.set("datastatus", position.getDate("bsed").after(today) ? "-1" : expired ? "2" : "1");
        }
        new HRBaseServiceHelper("hbpm_positionhr").update(positions);
    }
}
