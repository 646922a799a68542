/*
 * Input for checking pairs against one date: a list of StdPosAndOrg pairs and a single Date shared
 * by all of them. Because it is a list, the same pair may appear twice.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.util.Date;
import java.util.List;

/**
 * 校验标准岗位在某日是否适用于组织的入参
 */
public class ValidStdPosAndOrgAndDateParam {

    private List<StdPosAndOrg> stdPosAndOrgList;

    private Date date;

    public List<StdPosAndOrg> getStdPosAndOrgList() {
        return stdPosAndOrgList;
    }

    public void setStdPosAndOrgList(List<StdPosAndOrg> stdPosAndOrgList) {
        this.stdPosAndOrgList = stdPosAndOrgList;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
