// Stand-in for the haos app (administrative organisations): IHAOSBatchAdminOrgInfoQueryService over haos_adminorghr in the store.
package kd.hr.haos.stub;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbjm.stub.HBJMHisVerServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

public class HAOSBatchAdminOrgInfoQueryServiceImpl {

    private static final String ADMIN_ORG = "haos_adminorghr";

    /**
     * The version of each org effective at the date.
     *
     * @return org id (as text) → {id: the org (boid), vid: its version id, number, name}
     */
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIds, Date date) {
        DynamicObject[] versions = new HRBaseServiceHelper(ADMIN_ORG).queryOriginalArray("id,boid,number,name",
                HBJMHisVerServiceImpl.versionFilters(new QFilter("boid", "in", orgIds), date));
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject version : versions) {
            Map<String, Object> org = new HashMap<>();
            org.put("id", version.getLong("boid"));
            org.put("vid", version.getLong("id"));
            org.put("number", version.getString("number"));
            org.put("name", version.getString("name"));
            result.put(String.valueOf(version.getLong("boid")), org);
        }
        return result;
    }

    /**
     * Every version (not the current rows) of the orgs, as full objects, earliest first.
     */
    public DynamicObject[] getAdminOrgHisByBoids(List<Long> orgIds) {
        return new HRBaseServiceHelper(ADMIN_ORG).loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "in", orgIds), new QFilter("iscurrentversion", "=", "0"),
                HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS}, "boid asc,bsed asc");
    }

    /**
     * The enabled orgs with these numbers at the date.
     *
     * @return org number → {id: the org (boid), number}
     */
    public Map<String, Map<String, Object>> batchGetSupOrgTeamInfo(List<String> orgNumbers, Date date) {
        DynamicObject[] versions = new HRBaseServiceHelper(ADMIN_ORG).queryOriginalArray("boid,number",
                HBJMHisVerServiceImpl.versionFilters(new QFilter("number", "in", orgNumbers).and(new QFilter("enable", "=", "1")), date));
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject version : versions) {
            Map<String, Object> org = new HashMap<>();
            org.put("id", version.getLong("boid"));
            org.put("number", version.getString("number"));
            result.put(version.getString("number"), org);
        }
        return result;
    }
}
