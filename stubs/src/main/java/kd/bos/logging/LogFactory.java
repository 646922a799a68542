// Stand-in for the Kingdee Cosmic platform (kd.bos): loggers writing to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg) {
            System.err.println(level + " " + name + " - " + msg);
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIdx = 0;
            int at;
            while (argIdx < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(String.valueOf(args[argIdx++]));
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        @Override
        public void info(String msg) {
            write("INFO", msg);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format(format, args));
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override
        public void error(Throwable t) {
            error(String.valueOf(t), t);
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }
    }
}
