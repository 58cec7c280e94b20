// Stand-in for the host platform's BizLog: a business trace line, printed to stderr.
package kd.bos.logging;

public class BizLog {
    public static void log(String msg) {
        System.err.println("BIZLOG " + msg);
    }
}
