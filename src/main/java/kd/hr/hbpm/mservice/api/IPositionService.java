/*
 * Declares position queries that each return a string-keyed map. Most take a list of ids. The
 * ...His forms add a single date, queryPositionHisVersion takes a start and an end date, and
 * queryChildPositionAndWorkRole adds a report relation type id. queryAllChildPositionHis adds a
 * boolean switch.
 */
package kd.hr.hbpm.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPositionService {

    Map<String, Object> queryPosition(List<Long> positionIdList);

    Map<String, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> positionIdList);

    Map<String, Object> queryOrgLeaderPosition(List<Long> orgIds);

    Map<String, Object> queryOrgLeaderPositionHis(List<Long> orgIds, Date date);

    Map<String, Object> queryPositionHis(List<Long> positionIdList, Date date);

    Map<String, Object> queryPositionByOrgIds(List<Long> orgIdList);

    Map<String, Object> queryPositionHisByOrgIds(List<Long> orgIdList, Date date);

    Map<String, Object> queryPositionHisVersion(List<Long> boIdList, Date startDate, Date endDate);

    Map<String, Object> queryPositionHisByVid(List<Long> idList);

    Map<String, Object> queryPositionHisVersionInfo(List<Long> positionBoIdList, Date date);

    Map<String, Object> queryChildPositionAndWorkRole(List<Long> positionBoIdList, Date date, Long reportRelationTypeId);

    Map<String, Object> queryJobLevelGradeRangeAndScmByPositionVersion(List<Long> boidList, Date bsed);

    /**
     * The only query here that takes an entity name string alongside the id list and date.
     */
    Map<String, Object> queryJobLevelGradeRangeAndScm(String entityName, List<Long> boidList, Date bsed);

    Map<String, Object> queryAllChildPositionHis(List<Long> positionIdList, Date date, boolean containsDarkpos);

    Map<String, Object> queryPositionById(List<Long> positionIdList);
}
