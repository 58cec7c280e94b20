// Stand-in for the host platform's LogFactory: loggers that print warnings and errors to stderr.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            // Info messages are dropped in this stub, unlike the platform's logger, which records
            // them.
            public void info(String msg) {
            }

            public void warn(Throwable t) {
                System.err.println("WARN " + name + ": " + t);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }

            public void error(String msg, Throwable t) {
                System.err.println("ERROR " + name + ": " + msg + " " + t);
            }

            public void error(String format, Object... args) {
                // Each "{}" takes the next argument; those left over follow the message.
                StringBuilder msg = new StringBuilder(format);
                int i = 0;
                for (int at = msg.indexOf("{}"); at >= 0 && i < args.length; at = msg.indexOf("{}", at)) {
                    msg.replace(at, at + 2, String.valueOf(args[i++]));
                }
                System.err.println("ERROR " + name + ": " + msg
                    + (i < args.length ? " " + Arrays.toString(Arrays.copyOfRange(args, i, args.length)) : ""));
            }
        };
    }
}
