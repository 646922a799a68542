/*
 * Declares operations that each take a list of plain maps and return a string-keyed map, plus a
 * job level and grade lookup by id list. Each of the two add methods has a validate method with
 * the same parameter shape.
 */
package kd.hr.hbpm.mservice.api;

import java.util.List;
import java.util.Map;

public interface IStandardPositionService {

    Map<String, Object> addDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> disableDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> enableDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> queryJobLevelAndJobGradeByStdPositionIds(List<Long> StdPositionIdList);

    Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> info);

    Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> info);
}
