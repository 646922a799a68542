/*
 * Calls the message supplier only when info logging is enabled, so costly message text is built
 * only when it will be written.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;

/**
 * 日志辅助：只在 info 级别开启时才组装日志内容
 */
public class LogHelper {

    public static void infoIfEnable(Log log, Supplier<String> msg) {
        if (log.isInfoEnabled()) {
            log.info(msg.get());
        }
    }
}
