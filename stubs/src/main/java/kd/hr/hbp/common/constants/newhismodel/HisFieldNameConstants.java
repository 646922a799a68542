// Stand-in for the Kingdee HR base platform's history model (kd.hr.hbp): the common filters on history fields.
package kd.hr.hbp.common.constants.newhismodel;

import kd.bos.orm.query.QFilter;

public interface HisFieldNameConstants {

    QFilter FILTER_IS_CURRENT_VERSION = new QFilter("iscurrentversion", "=", "1");

    QFilter Q_FILTER_HIS_DATA_STATUS = new QFilter("datastatus", "in", new String[]{"-1", "1", "2"});

    QFilter Q_FILTER_ENABLE = new QFilter("enable", "=", "1");
}
