// Stand-in for the vendor's soucore SubjectMatterPriceBuilder: fluent builder of SubjectMatterPriceInfo.
package kd.scm.soucore.entity;

import java.math.BigDecimal;
import java.util.Date;

public class SubjectMatterPriceBuilder {
    private final SubjectMatterPriceInfo info = new SubjectMatterPriceInfo();

    public SubjectMatterPriceBuilder price(BigDecimal price) {
        info.price = price;
        return this;
    }

    public SubjectMatterPriceBuilder taxPrice(BigDecimal taxPrice) {
        info.taxPrice = taxPrice;
        return this;
    }

    public SubjectMatterPriceBuilder taxRateId(long taxRateId) {
        return this;
    }

    public SubjectMatterPriceBuilder taxRate(BigDecimal taxRate) {
        info.taxRate = taxRate;
        return this;
    }

    public SubjectMatterPriceBuilder priceScale(int scale) {
        info.priceScale = scale;
        return this;
    }

    public SubjectMatterPriceBuilder taxType(String taxType) {
        info.taxType = taxType;
        return this;
    }

    public SubjectMatterPriceBuilder subjectId(long subjectId) {
        info.subjectId = subjectId;
        return this;
    }

    public SubjectMatterPriceBuilder supplierId(long supplierId) {
        info.supplierId = supplierId;
        return this;
    }

    public SubjectMatterPriceBuilder amount(BigDecimal amount) {
        info.amount = amount;
        return this;
    }

    public SubjectMatterPriceBuilder quoteDate(Date quoteDate) {
        info.quoteDate = quoteDate;
        return this;
    }

    public SubjectMatterPriceInfo build() {
        return info;
    }
}
