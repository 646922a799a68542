/*
 * Declares three lookups that return string-keyed maps. Two take a list of event ids, and the
 * third takes a single revise log id.
 */
package kd.hr.hbpm.mservice.api;

import java.util.List;
import java.util.Map;

public interface IHBPMPositionHisVersionQueryService {

    Map<String, Object> queryPositionHisVersion(List<Long> eventIds);

    Map<String, Object> queryPositionHisVersionCompare(List<Long> eventIds);

    Map<String, Object> queryPositionReviseVersionCompare(Long reviseLogId);
}
