package kd.hrmp.hbpm.business.domain.service.position;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPositionService {

    void batchChange(DynamicObject[] positions);
}
