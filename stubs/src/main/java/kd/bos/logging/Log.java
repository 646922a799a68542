// Stand-in for the Kingdee Cosmic platform (kd.bos): logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isInfoEnabled();
}
