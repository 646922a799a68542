/*
 * Declares refreshing an init status from a map and rolling back positions by init batch.
 */
package kd.hrmp.hbpm.business.application.position;

import java.util.Map;

/**
 * 岗位初始化应用服务
 */
public interface IInitPositionApplication {

    Map<String, Object> refreshInitStatus(Map<String, Object> info);

    Map<String, Object> rollbackPosition(long initBatch);
}
