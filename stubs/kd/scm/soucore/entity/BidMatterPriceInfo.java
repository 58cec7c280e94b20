// Stand-in for the vendor's soucore BidMatterPriceInfo: lowest and highest current quotes on one subject.
package kd.scm.soucore.entity;

import java.math.BigDecimal;

public class BidMatterPriceInfo {
    BigDecimal lowestQuotePrice;
    BigDecimal highestQuotePrice;
    BigDecimal lowestQuoteTaxPrice;
    BigDecimal highestQuoteTaxPrice;
    BigDecimal lowestQuoteTaxAmount;
    BigDecimal highestQuoteTaxAmount;

    public BigDecimal getLowestQuotePrice() {
        return lowestQuotePrice;
    }

    public BigDecimal getHighestQuotePrice() {
        return highestQuotePrice;
    }

    public BigDecimal getLowestQuoteTaxPrice() {
        return lowestQuoteTaxPrice;
    }

    public BigDecimal getHighestQuoteTaxPrice() {
        return highestQuoteTaxPrice;
    }

    public BigDecimal getLowestQuoteTaxAmount() {
        return lowestQuoteTaxAmount;
    }

    public BigDecimal getHighestQuoteTaxAmount() {
        return highestQuoteTaxAmount;
    }
}
