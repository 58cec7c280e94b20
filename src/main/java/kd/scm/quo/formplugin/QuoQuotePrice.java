/*
 * Validates a price entered in the bid hall and derives the unit price and tax price from it,
 * using the row's tax rate and the tax type. The constructor does all the work and the getters
 * only read its result. On an error both prices stay null.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.NumberUtils;

/**
 * One price entered in the by-entry bid hall: the unit and tax price it gives for the row's tax
 * rate (currtaxrate) and tax type, by the rules of QuoBidHallByEntryPlugin.getPrice/getTaxPrice.
 * Legal only when the price is given and above the lowest price allowed.
 */
public class QuoQuotePrice {

    private BigDecimal price;
    private BigDecimal taxPrice;
    private String errorMessage;

    /** isLarge (the row's currislarge flag) does not change the price rules. */
    public QuoQuotePrice(BigDecimal inputPrice, String taxType, BigDecimal lowestPrice, DynamicObject currQuoteRow,
        boolean isLarge) {
        if (inputPrice == null) {
            errorMessage = ResManager.loadKDString("请输入报价。", "QuoQuotePrice_0", "scm-quo-formplugin");
            return;
        }
        // The lowest price itself is rejected: the entered price must be strictly greater, so an
        // equal price fails.
        if (inputPrice.compareTo(lowestPrice) <= 0) {
            errorMessage = String.format(ResManager.loadKDString("报价必须大于%s。", "QuoQuotePrice_1", "scm-quo-formplugin"),
                lowestPrice.toPlainString());
            return;
        }
        BigDecimal taxRate = NumberUtils.effectualNumeric(currQuoteRow.getBigDecimal("currtaxrate"));
        // The row stores the rate as a percentage. Dividing by 100 with two more decimal places
        // keeps it exact, so 13 becomes 0.13.
        taxRate = taxRate.divide(CalConstant.BIGDECIMAL_ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
        price = inputPrice;
        // Both prices start at the input, so a tax type that matches no branch leaves the unit
        // price equal to the tax price.
        taxPrice = inputPrice;
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
            // This divide keeps the input's scale, so 113.00 at 13% gives 100.00.
            price = inputPrice.divide(BigDecimal.ONE.add(taxRate), BigDecimal.ROUND_HALF_UP);
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            price = inputPrice.multiply(BigDecimal.ONE.subtract(taxRate));
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            taxPrice = inputPrice.multiply(BigDecimal.ONE.add(taxRate));
        }
    }

    public boolean isLegal() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }
}
