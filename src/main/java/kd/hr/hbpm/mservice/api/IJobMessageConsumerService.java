/*
 * Declares disable, enable and change operations that each take a single DynamicObject and return
 * a string-keyed result map.
 */
package kd.hr.hbpm.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IJobMessageConsumerService {

    Map<String, Object> disableJob(DynamicObject tplDy);

    Map<String, Object> enableJob(DynamicObject tplDy);

    Map<String, Object> changeJob(DynamicObject tplDy);
}
