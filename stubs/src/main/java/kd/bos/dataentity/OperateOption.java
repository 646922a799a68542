// Stand-in for the Kingdee Cosmic platform (kd.bos): operation options (carries nothing here).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
