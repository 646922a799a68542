/*
 * Declares standard position queries that mostly return string-keyed maps, with overloads with and
 * without a date. getStdPosIdsByUseorgIdList returns a plain id list instead, and
 * validStandardPositionAndOrgAndDate takes arrays rather than lists.
 */
package kd.hr.hbpm.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IStandardPositionQueryService {

    Map<String, Object> queryStandardPosition(List<Long> ids);

    Map<String, Object> queryStandardPosition(List<Long> ids, Date date);

    Map<String, Object> queryStdPositionByNumber(List<String> numbers, Date date);

    Map<String, Object> queryAllUnDarkStandardPositionByJobIds(List<Long> jobIds);

    Map<String, Object> queryStandardPositionHisByVid(List<Long> idList);

    Map<String, Object> queryStandardPositionByOrg(List<Long> orgIdList);

    Map<String, Object> valideStandardPositionAndOrg(List<Map<String, Long>> list);

    Map<String, Object> queryJobLevelGradeRangeAndScmByStdPositionVersion(List<Long> boidList, Date bsed);

    Map<String, Object> queryHisByOrg(Map<String, Object> inParam);

    /**
     * Takes ids and numbers for orgs and for standard positions as four separate arrays, plus one
     * date for the whole check.
     */
    Map<String, Object> validStandardPositionAndOrgAndDate(Long[] orgIds, Long[] stdPosIds, String[] orgNumbers, String[] stdPosNumbers, Date date);

    List<Long> getStdPosIdsByUseorgIdList(List<Long> useorgIdList);

    Map<String, Object> queryStandardPositionContainsVersionsByOrg(List<Long> orgIdList);

    Map<String, Object> queryStandardPositionById(List<Long> ids);
}
