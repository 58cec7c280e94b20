// Stand-in for the vendor's MultCurrencyCalImpl: row recalculation in the row's own quote currency, and row amounts.
package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.TaxTypeEnum;

public class MultCurrencyCalImpl extends CalImpl {
    // Amount of the price entered under the tax type: qty x untaxed price for "2", else qty x tax price.
    public static BigDecimal calAmount(DynamicObject row, String taxType, String prefix, int amtPrecision) {
        BigDecimal qty = row.getBigDecimal(prefix + "qty");
        BigDecimal rate = row.getBigDecimal(prefix + "taxrate");
        BigDecimal price = row.getBigDecimal(prefix + "price");
        BigDecimal taxPrice = row.getBigDecimal(prefix + "taxprice");
        boolean inPrice = TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            if (price.signum() == 0 && taxPrice.signum() != 0) {
                price = CalculateUtils.calPrice(taxPrice, rate, 10);
            }
            return CalculateUtils.calAmount(qty, price, amtPrecision);
        }
        if (taxPrice.signum() == 0 && price.signum() != 0) {
            taxPrice = inPrice ? CalculateUtils.calTaxPriceIsPriceInTax(price, rate, 10) : CalculateUtils.calTaxPrice(price, rate, 10);
        }
        return CalculateUtils.calAmount(qty, taxPrice, amtPrecision);
    }
}
