/*
 * Provides the standard-position service. Each dark-position call (add, add by job, disable,
 * enable and the two validations) hands its list to a new StandardPositionApplicationImpl and
 * returns that object's result map unchanged. The job-level query checks the id list's size
 * itself, then reads levels and grades from the repository and has JobLevelAndJobGradeUtil build
 * the result map.
 */
package kd.hr.hbpm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbpm.mservice.api.IStandardPositionService;
import kd.hrmp.hbpm.business.application.impl.position.StandardPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IStandardPositionApplication;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.utils.JobLevelAndJobGradeUtil;

public class StandardPositionServiceImpl implements IStandardPositionService {

    /**
     * 功能描述：新增暗岗
     *
     * @param info param
     * @return java.util.Map<java.lang.String,java.lang.Object>
     **/
    @Override
    public Map<String, Object> addDarkPosition(List<Map<String, Object>> info) {
        // A new application instance is created on every call, so no state is held between calls.
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        return standardPositionService.addDarkPosition(info);
    }

    /**
     * 功能描述：禁用暗岗
     *
     * @param info param
     * @return java.util.Map<java.lang.String, java.lang.Object>
     **/
    @Override
    public Map<String, Object> disableDarkPosition(List<Map<String, Object>> info) {
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        return standardPositionService.disableDarkPosition(info);
    }

    /**
     * 功能描述：启用暗岗
     *
     * @param info param
     * @return java.util.Map<java.lang.String,java.lang.Object>
     **/
    @Override
    public Map<String, Object> enableDarkPosition(List<Map<String, Object>> info) {
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        return standardPositionService.enableDarkPosition(info);
    }

    /**
     * 功能描述：通过标准岗位ids查询岗位职级信息
     *
     * @param stdPositionIdList param
     * @return java.util.Map<java.lang.String,java.lang.Object>
     **/
    @Override
    public Map<String, Object> queryJobLevelAndJobGradeByStdPositionIds(List<Long> stdPositionIdList) {

        // An empty or null list returns code 201 and more than 2000 ids return 202; exactly 2000
        // is accepted. Both rejections are built by buildSuccessResult with null data.
        if (CollectionUtils.isEmpty(stdPositionIdList)) {
            return JobLevelAndJobGradeUtil.buildSuccessResult(201, "positionids is empty", null);
        } else if (stdPositionIdList.size() > 2000) {
            return JobLevelAndJobGradeUtil.buildSuccessResult(202, "positionids is must be less than 2000", null);
        }

        //按标准岗位id查询职级、职等信息
        StandardPositionRepository standardPositionRepository = StandardPositionRepository.getInstance();
        // The repository loads the level and grade data of the given standard positions, and the
        // utility turns those rows into the returned map.
        DynamicObject[] positionDyns = standardPositionRepository.queryStdPositionJobLevelAndJobGrade(stdPositionIdList);
        return JobLevelAndJobGradeUtil.queryStdPostionOrPositionLevelAndGrade(positionDyns);
    }

    /**
     * Passes the list to addDarkPositionByJob of a new application instance; nothing is checked at
     * this layer.
     */
    @Override
    public Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> info) {
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        return standardPositionService.addDarkPositionByJob(info);
    }

    /**
     * Passes the list to validateAddDarkPosition of a new application instance and returns its
     * result map unchanged.
     */
    @Override
    public Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> info) {
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        return standardPositionService.validateAddDarkPosition(info);
    }

    /**
     * Passes the list to validateAddDarkPositionByJob of a new application instance and returns
     * its result map unchanged.
     */
    @Override
    public Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> info) {
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        return standardPositionService.validateAddDarkPositionByJob(info);
    }

}
