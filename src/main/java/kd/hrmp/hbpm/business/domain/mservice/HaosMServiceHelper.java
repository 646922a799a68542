/*
 * Wraps a remote call to the haos app that fetches admin orgs by number as of a date.
 */
package kd.hrmp.hbpm.business.domain.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 行政组织（haos）微服务调用
 */
public class HaosMServiceHelper {

    /**
     * 按编码查询某日的行政组织
     *
     * @return 组织编码 -> {id: 组织id（boid）, number}
     */
    public static Map<String, Map<String, Object>> haosBatchGetSupOrgTeamInfo(List<String> orgNumbers, Date date) {
        // The org numbers and the date are sent, in that order, as one Object array, and the
        // result is cast to the nested map type.
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgInfoQueryService", "batchGetSupOrgTeamInfo", new Object[]{orgNumbers, date});
    }
}
