// Stand-in for the Kingdee HR base platform (kd.hr.hbp): compares objects with their stored current rows.
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class CompareDiffController {

    /** Success when every object differs from its current row in a field not ignored; otherwise fails listing the unchanged ones. */
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(param.getEntityNumber());
        List<CompareDiffApiOutPutParam> unchanged = new ArrayList<>();
        for (DynamicObject dyn : param.getDynamicObjects()) {
            DynamicObject stored = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", dyn.getPkValue()),
                    new QFilter("iscurrentversion", "=", "1")});
            if (stored != null && !differs(dyn, stored, param)) {
                unchanged.add(new CompareDiffApiOutPutParam(dyn));
            }
        }
        if (unchanged.isEmpty()) {
            return HrApiResponse.success(unchanged);
        }
        HrApiResponse<List<CompareDiffApiOutPutParam>> response = HrApiResponse.fail("500", "no change");
        response.setData(unchanged);
        return response;
    }

    private static boolean differs(DynamicObject dyn, DynamicObject stored, CompareDiffApiInputParam param) {
        for (IDataEntityProperty property : stored.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || param.getIgnoreFields().contains(name) || !dyn.containsProperty(name)) {
                continue;
            }
            Object mine = dyn.get(name);
            Object theirs = stored.get(name);
            if (mine instanceof java.util.Collection || theirs instanceof java.util.Collection) {
                continue;
            }
            if ((mine == null) != (theirs == null) || (mine != null && QFilter.compareValues(mine, theirs) != 0)) {
                return true;
            }
        }
        return false;
    }
}
