// Stand-in for the vendor's soucore SubjectMatterCalculateHelper: price <-> tax price of one quote per tax type.
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;

public class SubjectMatterCalculateHelper {

    public static void calTaxPriceByPrice(SubjectMatterPriceInfo info) {
        BigDecimal price = nz(info.getPrice());
        BigDecimal rate = nz(info.getTaxRate());
        int scale = scale(info);
        if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(info.getTaxType())) {
            // tax inside the price: price = taxprice x (1 - rate), so taxprice = price / (1 - rate)
            BigDecimal rest = BigDecimal.ONE.subtract(rate.divide(CalConstant.BIGDECIMAL_ONEHUNDRED));
            info.setTaxPrice(rest.signum() == 0 ? price.setScale(scale, RoundingMode.HALF_UP) : price.divide(rest, scale, RoundingMode.HALF_UP));
        } else {
            info.setTaxPrice(CalculateUtils.calTaxPrice(price, rate, scale));
        }
    }

    public static void calPriceByTaxPrice(SubjectMatterPriceInfo info) {
        BigDecimal taxPrice = nz(info.getTaxPrice());
        BigDecimal rate = nz(info.getTaxRate());
        if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(info.getTaxType())) {
            info.setPrice(CalculateUtils.calPriceIsPriceInTax(taxPrice, rate, scale(info)));
        } else {
            info.setPrice(CalculateUtils.calPrice(taxPrice, rate, scale(info)));
        }
    }

    /** After a rate change the entered price stays: the untaxed one for tax type "2", else the tax price. */
    public static void calPriceByTaxRate(SubjectMatterPriceInfo info) {
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(info.getTaxType())) {
            calTaxPriceByPrice(info);
        } else {
            calPriceByTaxPrice(info);
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** The currency's price precision; 6 when no currency gave one. */
    private static int scale(SubjectMatterPriceInfo info) {
        return info.getPriceScale() > 0 ? info.getPriceScale() : 6;
    }
}
