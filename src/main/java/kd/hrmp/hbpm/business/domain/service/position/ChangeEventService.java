package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职位变动事件服务
 */
public interface ChangeEventService {

    /**
     * @param eventIds 变动事件 id
     * @return key：事件 id，value：事件的变动明细（beforeposition，afterposition：职位版本 id）
     */
    Map<Long, List<DynamicObject>> getOpdetailByEventIds(List<Long> eventIds);
}
