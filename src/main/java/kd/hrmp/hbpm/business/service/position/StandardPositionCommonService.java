/*
 * Keeps dark standard positions in line with their jobs. copyValueFromChangeJobToStandardPosition
 * fills a standard position from a job version. batchHisVersionChange copies the changed fields
 * onto the existing dark standard position of each job and saves all of them as new versions
 * through saveHis. saveHis sends one atomic SAVE_VERSION request to the history-model controller
 * and turns any non-200 response into a KDBizException.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 标准岗位公共服务：由职位生成（暗）标准岗位、职位变化时生成标准岗位新版本
 */
public class StandardPositionCommonService {

    /** 暗岗的创建方式 */
    public static final String DARK_CREATE_MODE = "3";

    /**
     * Fields copied one-to-one from the job by copyValueFromChangeJobToStandardPosition.
     */
    private static final String[] JOB_FIELDS = {"jobscm", "joblevelscm", "jobgradescm", "lowjoblevel", "highjoblevel",
        "lowjobgrade", "highjobgrade"};

    /**
     * 把职位（某个版本）的信息带到标准岗位上：job（职位boid）、编码、名称、职位体系、职级/职等方案及范围、
     * 使用状态、生效日期，并标记为暗标准岗位
     */
    public static void copyValueFromChangeJobToStandardPosition(DynamicObject job, DynamicObject stdPosition) {
        // job receives the job's boid from WorkRoleNewHisUtils.boidOf rather than the version's
        // own id.
        stdPosition.set("job", WorkRoleNewHisUtils.boidOf(job));
        stdPosition.set("number", job.getString("number"));
        stdPosition.set("name", job.getString("name"));
        for (String field : JOB_FIELDS) {
            stdPosition.set(field, job.get(field));
        }
        stdPosition.set("enable", job.getString("enable"));
        stdPosition.set("bsed", job.getDate("bsed"));
        // Always marked dark, so queryAllDarkStandardPositionByJobIds can find it later by job.
        stdPosition.set("createmode", DARK_CREATE_MODE);
    }

    /**
     * 对每个标准岗位（含 job 及要变更的字段）找到由该职位生成的暗标准岗位，以其 bsed（空则今天）生成新版本
     */
    public static void batchHisVersionChange(DynamicObject[] stdPositions) {
        // Each input must carry job. The ids feed one batch query rather than one query per
        // position.
        List<Long> jobIds = Arrays.stream(stdPositions).map(stdPosition -> stdPosition.getLong("job"))
                .collect(Collectors.toList());
        // When several dark positions share a job, the first returned one is kept. Duplicate jobs
        // in the input therefore resolve to the same object, and a later input overwrites an
        // earlier one's values on it.
        Map<Long, DynamicObject> currentByJob = Arrays.stream(StandardPositionRepository.getInstance()
                .queryAllDarkStandardPositionByJobIds(jobIds))
                .collect(Collectors.toMap(current -> current.getLong("job"), Function.identity(), (v1, v2) -> v1));
        DynamicObject[] changes = new DynamicObject[stdPositions.length];
        for (int i = 0; i < stdPositions.length; i++) {
            DynamicObject current = currentByJob.get(stdPositions[i].getLong("job"));
            // A job with no dark standard position aborts the whole batch before anything is
            // saved.
            if (current == null) {
                throw new KDBizException("No dark standard position of job " + stdPositions[i].getLong("job"));
            }
            // Only properties marked dirty on the input are copied, so fields never set on it keep
            // their stored values.
            for (IDataEntityProperty property : stdPositions[i].getDataEntityState().GetDirtyProperties()) {
                current.set(property.getName(), stdPositions[i].get(property));
            }
            Date bsed = stdPositions[i].getDate("bsed");
            // Overrides any copied bsed: the input's date is used, or today when it is null, as
            // the start of the new version.
            current.set("bsed", bsed == null ? HRDateTimeUtils.getNowDate() : bsed);
            changes[i] = current;
        }
        saveHis("hbpm_stposition", Arrays.asList(changes));
    }

    /**
     * 经历史模型保存（原子事务），没有数据时不调用；失败抛 KDBizException
     */
    public static void saveHis(String entity, List<DynamicObject> dyns) {
        // An empty list returns without calling the controller; a null list throws on isEmpty.
        if (dyns.isEmpty()) {
            return;
        }
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(entity);
        param.setHisDyns(dyns.toArray(new DynamicObject[0]));
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        // Asks the controller to apply the whole array as one transaction.
        param.setAtomicTrans(true);
        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(param);
        // The literal is the receiver of equals, so a null code also counts as failure.
        if (!"200".equals(response.getCode())) {
            throw new KDBizException(response.getMessage());
        }
    }
}
