/*
 * Declares maintenance for three kinds of records: work roles, report relations and duty roles.
 * Adds take DynamicObject lists, status and property changes take a string plus a list, and
 * deletes take id lists. The query methods take a date with ids, and checkRelationCycle takes a
 * primitive reporting type id.
 */
package kd.hr.hbpm.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IWorkRoleService {

    Map<String, Object> addWorkRoles(List<DynamicObject> workRoles);

    Map<String, Object> changeWorkRolesStatus(String status, List<DynamicObject> workRoles);

    Map<String, Object> changeWorkRolesProp(String opType, List<DynamicObject> workRoleProps);

    Map<String, Object> deleteWorkRoles(List<Long> ids);

    Map<String, Object> addReportRelations(List<DynamicObject> reportRelations);

    Map<String, Object> changeReportRelationsStatus(String status, List<DynamicObject> reportRelations);

    Map<String, Object> changeReportRelationsProp(String opType, List<DynamicObject> reportRelationsProps);

    Map<String, Object> deleteReportRelations(List<Long> ids);

    Map<String, Object> checkRelationCycle(List<DynamicObject> reportRelations, long reportingTypeId);

    Map<String, Object> addDutyRoles(List<DynamicObject> dutyRoles);

    Map<String, Object> changeDutyRoles(String opType, List<DynamicObject> dutyRoleProps);

    Map<String, Object> deleteDutyRoles(List<Long> ids);

    Map<String, Object> queryWorkRole(Date date, Long id);

    Map<String, Object> queryEnabledReportRelations(Date date, Long workRoleId, Long reportingType);

    /**
     * Unlike queryEnabledReportRelations, this and the next method take untyped Object arguments.
     */
    Map<String, Object> queryAllParentRelations(Object date, Object id, Object roletypeId);

    Map<String, Object> queryAllChildRelations(Object date, Object id, Object roletypeId);
}
