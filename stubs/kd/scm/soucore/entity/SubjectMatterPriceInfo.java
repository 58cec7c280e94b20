// Stand-in for the vendor's soucore SubjectMatterPriceInfo: one supplier's quote on one subject (material row or whole bill).
package kd.scm.soucore.entity;

import java.math.BigDecimal;
import java.util.Date;

public class SubjectMatterPriceInfo {
    long subjectId;
    long supplierId;
    BigDecimal price;
    BigDecimal taxPrice;
    BigDecimal taxRate;
    BigDecimal amount;
    Date quoteDate;
    int priceScale = -1;
    String taxType;
    Integer ranking;

    public static SubjectMatterPriceBuilder builder() {
        return new SubjectMatterPriceBuilder();
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public String getTaxType() {
        return taxType;
    }

    public Integer getRanking() {
        return ranking;
    }
}
