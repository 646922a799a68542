// Stand-in for the Kingdee HR base platform (kd.hr.hbp): one object that does not differ from its stored current row.
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import kd.bos.dataentity.entity.DynamicObject;

public class CompareDiffApiOutPutParam {

    private final DynamicObject dyOriginal;

    public CompareDiffApiOutPutParam(DynamicObject dyOriginal) {
        this.dyOriginal = dyOriginal;
    }

    public DynamicObject getDyOriginal() {
        return dyOriginal;
    }
}
