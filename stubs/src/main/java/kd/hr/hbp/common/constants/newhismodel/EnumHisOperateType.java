// Stand-in for the Kingdee HR base platform's history model (kd.hr.hbp): the kinds of version change.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisOperateType {

    SAVE_VERSION("save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
