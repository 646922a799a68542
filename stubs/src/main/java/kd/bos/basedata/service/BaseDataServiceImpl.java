// Stand-in for the Kingdee Cosmic platform (kd.bos): base-data control filter.
package kd.bos.basedata.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceImpl {

    /** Data created by one of the use orgs, or shared ("5"); null when there is no use org. */
    public QFilter getBaseDataFilter(String entityNumber, List<Long> useOrgIds, boolean includeSelf) {
        if (useOrgIds == null || useOrgIds.isEmpty()) {
            return null;
        }
        return new QFilter("createorg", "in", useOrgIds).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
