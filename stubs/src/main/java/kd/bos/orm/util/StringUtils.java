// Stand-in for the Kingdee Cosmic platform (kd.bos): string utilities.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
