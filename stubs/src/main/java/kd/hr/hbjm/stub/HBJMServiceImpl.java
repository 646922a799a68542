// Stand-in for the hbjm app (jobs, job levels and grades): IHBJMService over hbjm_jobhr in the store.
package kd.hr.hbjm.stub;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HBJMServiceImpl {

    /** The jobs (current rows or versions) with these ids, as full objects. */
    public DynamicObject[] getJobByIds(List<Long> jobVersionIds) {
        return new HRBaseServiceHelper("hbjm_jobhr").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", jobVersionIds)});
    }
}
