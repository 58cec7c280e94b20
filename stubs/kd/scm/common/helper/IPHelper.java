// Stand-in for the vendor's IPHelper: the client IP of the current request.
package kd.scm.common.helper;

import kd.bos.context.RequestContext;

public class IPHelper {
    public static String getLoginIp() {
        return RequestContext.get().getLoginIP();
    }
}
