// Stand-in for the hbjm app (jobs, job levels and grades): IHBJMJobLevelGradeService over job levels and grades in the store.
package kd.hr.hbjm.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HBJMJobLevelGradeServiceImpl {

    /**
     * Per request map (keys lowjoblevel, highjoblevel, lowjobgrade, highjobgrade, businessID, ...): its keys, plus
     * jobLevelRang / jobGradeRang = {id: the scheme id, ranges: the levels (grades) from low to high in scheme
     * order}, null when the request names neither end.
     *
     * @return {code: 200, data: [...]}
     */
    public Map<String, Object> getJobGradeAndLevelRange(List<Map<String, Long>> ranges) {
        List<Map<String, Object>> data = new ArrayList<>(ranges.size());
        for (Map<String, Long> range : ranges) {
            Map<String, Object> item = new HashMap<>(range);
            item.put("jobLevelRang", range("hbjm_joblevelhr", "joblevelscm", "joblevelseq",
                    range.get("lowjoblevel"), range.get("highjoblevel")));
            item.put("jobGradeRang", range("hbjm_jobgradehr", "jobgradescm", "jobgradeseq",
                    range.get("lowjobgrade"), range.get("highjobgrade")));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    /** The items of the scheme of low/high whose sequence lies between theirs; an absent end leaves that side open. */
    private static Map<String, Object> range(String entity, String scmField, String seqField, Long lowId, Long highId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject low = lowId == null || lowId == 0L ? null : helper.loadDynamicObject(lowId);
        DynamicObject high = highId == null || highId == 0L ? null : helper.loadDynamicObject(highId);
        if (low == null && high == null) {
            return null;
        }
        long scmId = (low != null ? low : high).getLong(scmField + ".id");
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter(scmField, "=", scmId)));
        if (low != null) {
            filters.add(new QFilter(seqField, ">=", low.getInt(seqField)));
        }
        if (high != null) {
            filters.add(new QFilter(seqField, "<=", high.getInt(seqField)));
        }
        Map<String, Object> rang = new HashMap<>();
        rang.put("id", scmId);
        rang.put("ranges", new ArrayList<>(Arrays.asList(
                helper.loadDynamicObjectArray(filters.toArray(new QFilter[0]), seqField + " asc"))));
        return rang;
    }
}
