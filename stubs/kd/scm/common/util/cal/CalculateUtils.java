// Stand-in for the vendor's CalculateUtils: unit price / tax price / amount arithmetic (tax rates in percent).
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.constant.CalConstant;

public class CalculateUtils {
    public static BigDecimal calAmount(BigDecimal qty, BigDecimal price, int scale) {
        return nvl(qty).multiply(nvl(price)).setScale(scale, RoundingMode.HALF_UP);
    }

    // Untaxed price from a tax price when the tax is outside the price: taxPrice / (1 + rate).
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRatePct, int scale) {
        return nvl(taxPrice).divide(BigDecimal.ONE.add(rate(taxRatePct)), scale, RoundingMode.HALF_UP);
    }

    // Untaxed price when the tax is inside the price: taxPrice * (1 - rate).
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxPrice, BigDecimal taxRatePct, int scale) {
        return nvl(taxPrice).multiply(BigDecimal.ONE.subtract(rate(taxRatePct))).setScale(scale, RoundingMode.HALF_UP);
    }

    // Tax price from an untaxed price: price * (1 + rate).
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRatePct, int scale) {
        return nvl(price).multiply(BigDecimal.ONE.add(rate(taxRatePct))).setScale(scale, RoundingMode.HALF_UP);
    }

    // Tax price from an untaxed price when the tax is inside the price: price / (1 - rate).
    static BigDecimal calTaxPriceIsPriceInTax(BigDecimal price, BigDecimal taxRatePct, int scale) {
        BigDecimal divisor = BigDecimal.ONE.subtract(rate(taxRatePct));
        if (divisor.signum() <= 0) {
            return nvl(price).setScale(scale, RoundingMode.HALF_UP);
        }
        return nvl(price).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static BigDecimal rate(BigDecimal pct) {
        return nvl(pct).divide(CalConstant.BIGDECIMAL_ONEHUNDRED, 10, RoundingMode.HALF_UP);
    }
}
