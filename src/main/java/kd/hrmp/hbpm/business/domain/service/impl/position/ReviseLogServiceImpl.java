/*
 * Fetches the first revise-detail entry of a position revise log. It returns null when the id is
 * null, when the log does not exist or when the log has no entries.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.IReviseLogService;

/**
 * 职位修订日志（hbpm_posrevise，修订明细分录 entryentity）
 */
public class ReviseLogServiceImpl implements IReviseLogService {

    @Override
    public DynamicObject getReviseVersionEntry(Long reviseLogId) {
        // A null id returns before any load is attempted.
        if (reviseLogId == null) {
            return null;
        }
        DynamicObject reviseLog = new HRBaseServiceHelper("hbpm_posrevise").loadDynamicObject(reviseLogId);
        if (reviseLog == null) {
            return null;
        }
        DynamicObjectCollection entries = reviseLog.getDynamicObjectCollection("entryentity");
        // Only entry 0 is returned; any further entries are ignored.
        return entries.isEmpty() ? null : entries.get(0);
    }
}
