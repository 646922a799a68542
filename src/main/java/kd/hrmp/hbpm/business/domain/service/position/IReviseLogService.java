package kd.hrmp.hbpm.business.domain.service.position;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职位修订日志服务
 */
public interface IReviseLogService {

    /**
     * @param reviseLogId 修订日志 id
     * @return 修订明细（revisebefore，reviseafter：职位版本 id），无则 null
     */
    DynamicObject getReviseVersionEntry(Long reviseLogId);
}
