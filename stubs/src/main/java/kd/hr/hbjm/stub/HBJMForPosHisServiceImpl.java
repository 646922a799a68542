// Stand-in for the hbjm app (jobs, job levels and grades): IHBJMForPosHisService over hbjm_jobhr versions in the store.
package kd.hr.hbjm.stub;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HBJMForPosHisServiceImpl {

    /**
     * Sets on each object its {@code job} to the job version effective at the object's {@code bsed}; an object
     * without job, bsed or such a version keeps its job.
     *
     * @return the same objects
     */
    public List<DynamicObject> setPositionJobHisInfo(List<DynamicObject> positions) {
        Set<Long> jobIds = positions.stream().map(HBJMForPosHisServiceImpl::jobBoid)
                .filter(id -> id != 0L).collect(Collectors.toSet());
        if (jobIds.isEmpty()) {
            return positions;
        }
        Map<Long, List<DynamicObject>> versionsByBoid = Arrays.stream(new HRBaseServiceHelper("hbjm_jobhr")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", jobIds),
                        new QFilter("iscurrentversion", "=", "0"), HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS}))
                .collect(Collectors.groupingBy(version -> version.getLong("boid")));
        for (DynamicObject position : positions) {
            List<DynamicObject> versions = versionsByBoid.get(jobBoid(position));
            if (position.getDate("bsed") == null || versions == null) {
                continue;
            }
            Date bsed = HRDateTimeUtils.truncateDate(position.getDate("bsed"));
            versions.stream()
                    .filter(v -> !bsed.before(v.getDate("bsed")) && !bsed.after(v.getDate("bsled")))
                    .findFirst()
                    .ifPresent(v -> position.set("job", v));
        }
        return positions;
    }

    /** The boid of the job the object refers to (its current row's id when the row holds no boid). */
    private static long jobBoid(DynamicObject position) {
        DynamicObject job = position.getDynamicObject("job");
        if (job == null) {
            return 0L;
        }
        return job.getLong("boid") != 0L ? job.getLong("boid") : job.getLong("id");
    }
}
