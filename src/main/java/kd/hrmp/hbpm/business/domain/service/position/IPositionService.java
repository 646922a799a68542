package kd.hrmp.hbpm.business.domain.service.position;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位领域服务
 */
public interface IPositionService {

    /**
     * 批量生成岗位新版本
     *
     * @param positions 岗位数据（boid 为当前岗位，bsed 为新版本生效日期）
     */
    void batchChange(DynamicObject[] positions);
}
