// Stand-in for the vendor's NumberUtils: null-safe numbers without insignificant trailing zeros.
package kd.scm.common.util;

import java.math.BigDecimal;

public class NumberUtils {
    public static BigDecimal effectualNumeric(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal v = value.stripTrailingZeros();
        return v.scale() < 0 ? v.setScale(0) : v;
    }
}
