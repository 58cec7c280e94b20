// Stand-in for the host platform's TimeServiceHelper: the host clock, which the example may set.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    private static Date fixed;

    public static Date now() {
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    // null goes back to the real clock.
    public static void setNow(Date now) {
        fixed = now == null ? null : new Date(now.getTime());
    }
}
