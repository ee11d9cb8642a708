/* Stand-in of the host platform API (kd.bos): loggers writing warnings and errors to stderr (info is dropped). */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        return new Log() {
            public void info(String msg, Object... args) {
                // dropped
            }

            public void warn(String msg, Object... args) {
                write("warn", msg, args);
            }

            public void error(String msg, Object... args) {
                write("error", msg, args);
            }

            public void error(Throwable t) {
                write("error", String.valueOf(t));
            }

            private void write(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    int i = sb.indexOf("{}");
                    if (i < 0) {
                        break;
                    }
                    sb.replace(i, i + 2, String.valueOf(arg));
                }
                System.err.println("[" + level.toUpperCase() + "] " + shortName + ": " + sb);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
