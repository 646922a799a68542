// Stand-in for the hbjm app (jobs, job levels and grades): IHBJMForPosHisService over hbjm_jobhr versions in the store.
package kd.hr.hbjm.stub;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HBJMForPosHisServiceImpl {

    /**
     * Sets on each object its {@code job} to the job version effective at the object's {@code bsed}; an object
     * without job, bsed or such a version keeps its job.
     *
     * @return the same objects
     */
    public List<DynamicObject> setPositionJobHisInfo(List<DynamicObject> positions) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbjm_jobhr");
        for (DynamicObject position : positions) {
            long jobBoid = jobBoid(position);
            if (jobBoid == 0L || position.getDate("bsed") == null) {
                continue;
            }
            DynamicObject version = helper.loadDynamicObject(HBJMHisVerServiceImpl.versionFilters(
                    new QFilter("boid", "=", jobBoid), position.getDate("bsed")));
            if (version != null) {
                position.set("job", version);
            }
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
