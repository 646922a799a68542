/*
 * Wraps one map from organization id to a list of DynamicObject records; the map is null until
 * set, and the getter returns the stored map, not a copy.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按组织查询标准岗位的结果：组织id -> 该组织适用的标准岗位
 */
public class QueryHisByOrgResult {

    private Map<Long, List<DynamicObject>> orgIdVsStdPosList;

    public Map<Long, List<DynamicObject>> getOrgIdVsStdPosList() {
        return orgIdVsStdPosList;
    }

    public void setOrgIdVsStdPosList(Map<Long, List<DynamicObject>> orgIdVsStdPosList) {
        this.orgIdVsStdPosList = orgIdVsStdPosList;
    }
}
