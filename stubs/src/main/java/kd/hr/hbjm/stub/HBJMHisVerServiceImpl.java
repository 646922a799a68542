// Stand-in for the hbjm app (jobs, job levels and grades): IHBJMHisVerService over the job his entities in the store.
package kd.hr.hbjm.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HBJMHisVerServiceImpl {

    public Map<String, Object> selectJobHisinfo(List<Long> boids, Date time) {
        return selectHisinfo("hbjm_jobhr", boids, time);
    }

    public Map<String, Object> selectSeqHisinfo(List<Long> boids, Date time) {
        return selectHisinfo("hbjm_jobseqhr", boids, time);
    }

    public Map<String, Object> selectFamHisinfo(List<Long> boids, Date time) {
        return selectHisinfo("hbjm_jobfamilyhr", boids, time);
    }

    public Map<String, Object> selectClassHisinfo(List<Long> boids, Date time) {
        return selectHisinfo("hbjm_jobclasshr", boids, time);
    }

    /**
     * The version of each boid effective at the time: {code: 200, data: [{boid, id (text), name, number}]}.
     */
    private static Map<String, Object> selectHisinfo(String entity, List<Long> boids, Date time) {
        DynamicObject[] versions = new HRBaseServiceHelper(entity).queryOriginalArray("id,boid,name,number",
                versionFilters(new QFilter("boid", "in", boids), time));
        List<Map<String, Object>> data = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            Map<String, Object> item = new HashMap<>();
            item.put("boid", version.getLong("boid"));
            item.put("id", String.valueOf(version.getLong("id")));
            item.put("name", version.getString("name"));
            item.put("number", version.getString("number"));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    /** Versions (not current rows) matching the filter and covering the day of the time. */
    public static QFilter[] versionFilters(QFilter filter, Date time) {
        Date day = HRDateTimeUtils.truncateDate(time);
        return new QFilter[]{filter, new QFilter("iscurrentversion", "=", "0"),
                new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day),
                HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS};
    }
}
