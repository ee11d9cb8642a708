/* Stand-in of the host platform API (kd.bos): logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);
}
