package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Map;

import kd.hrmp.hbpm.business.application.position.IInitPositionApplication;

public class InitPositionApplicationImpl implements IInitPositionApplication {

    @Override
    public Map<String, Object> refreshInitStatus(Map<String, Object> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> rollbackPosition(long initBatch) {
        throw new UnsupportedOperationException();
    }
}
