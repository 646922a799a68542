// Stand-in for the Kingdee Cosmic platform (kd.bos): multi-language resources; returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String systemType, Object... args) {
        return text;
    }
}
