/*
 * Serializable OpenAPI result carrying a failure count, a success count and a list of
 * HRCustomApiBaseResultModel entries, filled and read only through its setters and getters.
 */
package kd.hr.hbpm.mservice.openapi.model.position;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class HRCustomApiResultModel implements Serializable {

  private static final long serialVersionUID = -5533827150610915694L;

  /**
   * Both counts are boxed Integers with no default, so they are null until set. Nothing here keeps
   * them in step with the size of result.
   */
  @ApiParam("调用失败数")
  private Integer failCount;

  @ApiParam("调用成功数")
  private Integer successCount;

  @ApiParam("结果信息")
  private List<HRCustomApiBaseResultModel> result;

  public Integer getFailCount() {
    return failCount;
  }

  public void setFailCount(Integer failCount) {
    this.failCount = failCount;
  }

  public Integer getSuccessCount() {
    return successCount;
  }

  public void setSuccessCount(Integer successCount) {
    this.successCount = successCount;
  }

  public List<HRCustomApiBaseResultModel> getResult() {
    return result;
  }

  public void setResult(List<HRCustomApiBaseResultModel> result) {
    this.result = result;
  }
}
