// Stand-in for the vendor's CalConstant: numeric constants of the price calculations.
package kd.scm.common.constant;

import java.math.BigDecimal;

public class CalConstant {
    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);
}
