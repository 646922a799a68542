package kd.hrmp.hbpm.business.application.impl.position;

import java.util.List;
import java.util.Map;

import kd.hrmp.hbpm.business.application.position.IStandardPositionApplication;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgResult;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateResult;

public class StandardPositionApplicationImpl implements IStandardPositionApplication {

    @Override
    public Map<String, Object> initAddDarkPosition(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> addDarkPosition(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> disableDarkPosition(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> enableDarkPosition(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> queryStandardPositionByOrg(List<Long> orgIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> valideStandardPositionAndOrg(List<Map<String, Long>> list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryHisByOrgResult queryHisByOrg(QueryHisByOrgParam param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ValidStdPosAndOrgAndDateResult validStandardPositionAndOrgAndDate(ValidStdPosAndOrgAndDateParam param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> queryStandardPositionContainsHisByOrg(List<Long> orgIds, boolean containsHis) {
        throw new UnsupportedOperationException();
    }
}
