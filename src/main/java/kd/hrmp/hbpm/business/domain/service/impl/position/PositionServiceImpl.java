package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 岗位（hbpm_positionhr）领域服务。
 */
public class PositionServiceImpl implements IPositionService {

    /**
     * 经历史模型把岗位数据（boid 指向当前岗位）从各自的 bsed 起存为新版本；早于首版本的生成新的首版本，
     * 到原首版本前一天止。失败抛 KDBizException。
     */
    @Override
    public void batchChange(DynamicObject[] positions) {
        if (positions.length > 0) {
            WorkRoleNewHisUtils.saveVersion("hbpm_positionhr", Arrays.asList(positions));
        }
    }
}
