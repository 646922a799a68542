/*
 * Holds a date and a map from StdPosAndOrg pair to Boolean. Pairs with equal ids are equal keys,
 * so a pair repeated in the input list gets only one entry here.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.util.Date;
import java.util.Map;

/**
 * 校验标准岗位在某日是否适用于组织的结果
 */
public class ValidStdPosAndOrgAndDateResult {

    private Map<StdPosAndOrg, Boolean> stdAndPosVsCheckResult;

    private Date date;

    public Map<StdPosAndOrg, Boolean> getStdAndPosVsCheckResult() {
        return stdAndPosVsCheckResult;
    }

    public void setStdAndPosVsCheckResult(Map<StdPosAndOrg, Boolean> stdAndPosVsCheckResult) {
        this.stdAndPosVsCheckResult = stdAndPosVsCheckResult;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
