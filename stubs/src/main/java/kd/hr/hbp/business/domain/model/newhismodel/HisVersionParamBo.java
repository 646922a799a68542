// Stand-in for the Kingdee HR base platform's history model (kd.hr.hbp): the input of a version change.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {

    private String entityNumber;
    private DynamicObject[] hisDyns = new DynamicObject[0];

    /** Not kept: the stand-in knows one kind of change (save version) and has no transaction of its own. */
    public void setOperateType(String operateType) {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setAtomicTrans(boolean atomicTrans) {
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }
}
