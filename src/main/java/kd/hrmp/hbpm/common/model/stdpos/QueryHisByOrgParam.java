/*
 * Holds a date and a set of organization ids, both null until set; because the ids are a set, the
 * same id cannot appear twice.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.util.Date;
import java.util.Set;

/**
 * 按组织查询标准岗位的入参：组织id集合与查询日期
 */
public class QueryHisByOrgParam {

    private Date date;

    private Set<Long> orgIds;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
