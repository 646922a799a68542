/*
 * Declares save and change operations in two forms. The ...Test pair takes lists of plain maps,
 * and the other pair takes lists of DynamicObject. All four return string-keyed result maps.
 */
package kd.hr.hbpm.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IIntegrationPositionService {

    Map<String, Object> savePositionTest(List<Map<String, Object>> data);

    Map<String, Object> changePositionTest(List<Map<String, Object>> data);

    Map<String, Object> savePosition(List<DynamicObject> positions);

    Map<String, Object> changePosition(List<DynamicObject> positions);
}
