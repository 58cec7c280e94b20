// Stand-in for the vendor's CommonUtil: lenient number conversion and the server's base URL (host setting "domainUrl").
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;

public class CommonUtil {
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static String getDomainUrlWidthouSlash() {
        String url = RequestContext.getSetting("domainUrl");
        if (url == null) {
            return "";
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
