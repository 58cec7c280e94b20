// Stand-in for the host platform's Log: a logger of one class.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
