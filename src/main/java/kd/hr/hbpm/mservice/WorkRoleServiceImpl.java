/*
 * Exposes work-role, reporting-relation and duty-role operations as plain maps. Each method passes
 * its arguments unchanged to one static call on WorkRolesApiServiceHelper,
 * ReportRelationApiServiceHelper or DutyRolesApiServiceHelper, then turns the returned ApiResult
 * into a Map with ApiResult.toMap. The class keeps no fields, so calls share no state and may come
 * in any order. Its only logic of its own is picking the helper method and, for the two
 * relation-tree queries, picking the Boolean that tells them apart.
 */
package kd.hr.hbpm.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.hr.hbpm.mservice.api.IWorkRoleService;
import kd.hrmp.hbpm.business.service.workroles.DutyRolesApiServiceHelper;
import kd.hrmp.hbpm.business.service.workroles.ReportRelationApiServiceHelper;
import kd.hrmp.hbpm.business.service.workroles.WorkRolesApiServiceHelper;

/**
 * Holds no fields, so nothing is carried between calls. Any validation or failure reporting
 * reaches the caller only through the ApiResult that each method converts.
 */
public class WorkRoleServiceImpl implements IWorkRoleService {

    @Override
    public Map<String, Object> addWorkRoles(List<DynamicObject> workRoles) {
        ApiResult apiResult = WorkRolesApiServiceHelper.addWorkRoles(workRoles);
        // Every method ends with this same conversion, so callers of the interface see the
        // helper's ApiResult only as a Map. Changing the result shape means changing each method.
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> changeWorkRolesStatus(String status, List<DynamicObject> workRoles) {
        // The status string is forwarded as given; this class does not check which values are
        // accepted.
        ApiResult apiResult = WorkRolesApiServiceHelper.changeWorkRolesStatus(status, workRoles);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> changeWorkRolesProp(String opType, List<DynamicObject> workRoleProps) {
        // opType is forwarded unchanged together with the property objects, with no check here on
        // which operation types exist.
        ApiResult apiResult = WorkRolesApiServiceHelper.changeWorkRolesProp(opType, workRoleProps);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> deleteWorkRoles(List<Long> ids) {
        ApiResult apiResult = WorkRolesApiServiceHelper.deleteWorkRoles(ids);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> addReportRelations(List<DynamicObject> reportRelations) {
        ApiResult apiResult = ReportRelationApiServiceHelper.addReportRelations(reportRelations);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> changeReportRelationsStatus(String status, List<DynamicObject> reportRelations) {
        ApiResult apiResult = ReportRelationApiServiceHelper.changeReportRelationsStatus(status, reportRelations);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> changeReportRelationsProp(String opType, List<DynamicObject> reportRelationsProps) {
        ApiResult apiResult = ReportRelationApiServiceHelper.changeReportRelationsProp(opType, reportRelationsProps);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> deleteReportRelations(List<Long> ids) {
        ApiResult apiResult = ReportRelationApiServiceHelper.deleteReportRelations(ids);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> checkRelationCycle(List<DynamicObject> reportRelations, long reportingTypeId) {
        // reportingTypeId is a primitive long, so unlike the boxed ids elsewhere it can never
        // arrive as null.
        ApiResult apiResult = ReportRelationApiServiceHelper.checkRelationCycle(reportRelations, reportingTypeId);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> addDutyRoles(List<DynamicObject> dutyRoles) {
        ApiResult apiResult = DutyRolesApiServiceHelper.addDutyRoles(dutyRoles);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> changeDutyRoles(String opType, List<DynamicObject> dutyRoleProps) {
        // The interface method is named changeDutyRoles, but it calls the property-change helper,
        // passing opType and the property objects through. This class has no separate duty-role
        // status method.
        ApiResult apiResult = DutyRolesApiServiceHelper.changeDutyRolesProp(opType, dutyRoleProps);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> deleteDutyRoles(List<Long> ids) {
        ApiResult apiResult = DutyRolesApiServiceHelper.deleteDutyRoles(ids);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> queryWorkRole(Date date, Long id) {
        ApiResult apiResult = WorkRolesApiServiceHelper.queryWorkRole(date, id);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> queryEnabledReportRelations(Date date, Long workRoleId, Long reportingType) {
        ApiResult apiResult = ReportRelationApiServiceHelper.queryEnabledReportRelations(date, workRoleId,
            reportingType);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> queryAllParentRelations(Object date, Object id, Object roletypeId) {
        // Parent and child queries share queryAllRelations. Boolean.TRUE is the only difference
        // from queryAllChildRelations, which passes Boolean.FALSE with otherwise identical
        // arguments.
        ApiResult apiResult = WorkRolesApiServiceHelper.queryAllRelations(date, id, roletypeId, Boolean.TRUE);
        return ApiResult.toMap(apiResult);
    }

    @Override
    public Map<String, Object> queryAllChildRelations(Object date, Object id, Object roletypeId) {
        // Same call as queryAllParentRelations except for Boolean.FALSE. The Object-typed date, id
        // and roletypeId are passed through without conversion, so their accepted types are
        // whatever the helper handles.
        ApiResult apiResult = WorkRolesApiServiceHelper.queryAllRelations(date, id, roletypeId, Boolean.FALSE);
        return ApiResult.toMap(apiResult);
    }
}
