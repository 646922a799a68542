/*
 * Declares map-based batch operations on dark positions and queries of standard positions. The
 * dark-position operations are add, add by job, enable and disable, each with matching validate or
 * init variants. The queries look up standard positions by org, with or without history, query
 * history by org, and check standard position, org and date combinations.
 */
package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;

import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgResult;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateResult;

/**
 * 标准岗位应用服务：暗岗维护与按组织查询标准岗位
 */
public interface IStandardPositionApplication {

    /**
     * The init and validate variants take the same list-of-maps input as addDarkPosition and
     * addDarkPositionByJob.
     */
    Map<String, Object> initAddDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> info);

    Map<String, Object> addDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> disableDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> enableDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> info);

    Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> info);

    Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> info);

    List<Map<String, Object>> queryStandardPositionByOrg(List<Long> orgIds);

    List<Map<String, Object>> valideStandardPositionAndOrg(List<Map<String, Long>> list);

    /**
     * These two methods take and return typed stdpos model classes rather than maps.
     */
    QueryHisByOrgResult queryHisByOrg(QueryHisByOrgParam param);

    ValidStdPosAndOrgAndDateResult validStandardPositionAndOrgAndDate(ValidStdPosAndOrgAndDateParam param);

    List<Map<String, Object>> queryStandardPositionContainsHisByOrg(List<Long> orgIds, boolean containsHis);
}
