/*
 * Loads position change events by id and returns the detail entries of each event, keyed by event
 * id in load order; ids that match no event get no key.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.ChangeEventService;

/**
 * 职位变动事件（hbpm_poschangeevent，明细分录 entryentity）
 */
public class ChangeEventServiceImpl implements ChangeEventService {

    @Override
    public Map<Long, List<DynamicObject>> getOpdetailByEventIds(List<Long> eventIds) {
        // A new helper is created on every call, and full objects are loaded so the entryentity
        // collection is available.
        DynamicObject[] events = new HRBaseServiceHelper("hbpm_poschangeevent")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", eventIds)});
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(events.length);
        for (DynamicObject event : events) {
            // Entries are copied into a new ArrayList, so adding to or removing from the returned
            // lists leaves the loaded collection unchanged.
            result.put(event.getLong("id"), new ArrayList<>(event.getDynamicObjectCollection("entryentity")));
        }
        return result;
    }
}
