/*
 * Declares batch operations that take lists of plain maps or a single map. rollbackPosition takes
 * only a primitive long batch value, and every method returns a string-keyed map.
 */
package kd.hr.hbpm.mservice.api;

import java.util.List;
import java.util.Map;

public interface IInitPositionAndJobService {

    Map<String, Object> initAddDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> info);

    Map<String, Object> refreshPositionInitStatus(Map<String, Object> info);

    Map<String, Object> rollbackPosition(long initBatch);
}
