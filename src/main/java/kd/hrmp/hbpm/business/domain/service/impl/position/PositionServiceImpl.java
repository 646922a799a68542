package kd.hrmp.hbpm.business.domain.service.impl.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

public class PositionServiceImpl implements IPositionService {

    @Override
    public void batchChange(DynamicObject[] positions) {
        throw new UnsupportedOperationException();
    }
}
