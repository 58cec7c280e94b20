// Stand-in for the vendor's ParamConfigUtil: boolean system parameters, read from the host settings.
package kd.scm.common.util;

import kd.bos.context.RequestContext;

public class ParamConfigUtil {
    public static boolean getCacheBooleanParamConfig(String key) {
        String value = RequestContext.getSetting(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
