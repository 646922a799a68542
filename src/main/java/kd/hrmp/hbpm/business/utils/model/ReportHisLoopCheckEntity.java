/*
 * Immutable value holder for one reporting-relationship version: the role, its parent, the
 * reporting type and the bsed–bsled validity dates, all set once in the constructor and only read
 * afterwards.
 */
package kd.hrmp.hbpm.business.utils.model;

import java.util.Date;

/**
 * 汇报关系历史版本（环路/下级查找用）
 */
public class ReportHisLoopCheckEntity {

    private final long role;

    private final long parent;

    private final String reportingtype;

    private final Date bsed;

    private final Date bsled;

    public ReportHisLoopCheckEntity(long role, long parent, String reportingtype, Date bsed, Date bsled) {
        this.role = role;
        this.parent = parent;
        this.reportingtype = reportingtype;
        this.bsed = bsed;
        this.bsled = bsled;
    }

    public long getRole() {
        return role;
    }

    public long getParent() {
        return parent;
    }

    public String getReportingtype() {
        return reportingtype;
    }

    public Date getBsed() {
        return bsed;
    }

    public Date getBsled() {
        return bsled;
    }
}
