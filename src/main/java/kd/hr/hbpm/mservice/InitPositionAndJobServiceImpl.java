/*
 * Exposes position and job initialization operations by handing each call to an application
 * object: dark-position creation goes to the standard position application, and init-status
 * refresh and batch rollback go to the init position application.
 */
package kd.hr.hbpm.mservice;

import java.util.List;
import java.util.Map;

import kd.hr.hbpm.mservice.api.IInitPositionAndJobService;
import kd.hrmp.hbpm.business.application.impl.position.InitPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.StandardPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IInitPositionApplication;
import kd.hrmp.hbpm.business.application.position.IStandardPositionApplication;

public class InitPositionAndJobServiceImpl implements IInitPositionAndJobService {

    @Override
    public Map<String, Object> initAddDarkPosition(List<Map<String, Object>> info) {

        // A new application instance is created on each call, so no state is kept between calls.
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();

        return  standardPositionService.initAddDarkPosition(info);

    }

    @Override
    public Map<String,Object> initAddDarkPositionByJob(List<Map<String,Object>> info){

        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();

        return  standardPositionService.initAddDarkPositionByJob(info);

    }

    @Override
    public Map<String, Object> refreshPositionInitStatus(Map<String, Object> info) {

        // Status refresh and rollback go to the init position application, not the standard
        // position one.
        IInitPositionApplication initPositionApplication = new InitPositionApplicationImpl();

        return initPositionApplication.refreshInitStatus(info);
    }

    @Override
    public Map<String, Object> rollbackPosition(long initBatch) {

        IInitPositionApplication initPositionApplication = new InitPositionApplicationImpl();

        return initPositionApplication.rollbackPosition(initBatch);
    }



}
