// Stand-in for the vendor's soucore BidInfo: ranks the suppliers' latest quotes per subject and finds the extremes.
package kd.scm.soucore.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BidInfo {
    private final List<SubjectMatterPriceInfo> prices;
    private final String quoteMode;
    private final String quoteTrend;
    private final String taxType;
    private final Map<Long, BidMatterPriceInfo> bidMatterPriceInfos = new LinkedHashMap<>();
    private final Map<Long, SupplierQuoteInfo> supplierQuoteInfos = new HashMap<>();

    private BidInfo(List<SubjectMatterPriceInfo> prices, String quoteMode, String quoteTrend, String taxType) {
        this.prices = prices == null ? new ArrayList<>() : prices;
        this.quoteMode = quoteMode;
        this.quoteTrend = quoteTrend;
        this.taxType = taxType;
    }

    public static BidInfo build(List<SubjectMatterPriceInfo> prices, String quoteMode, String quoteTrend, String taxType) {
        return new BidInfo(prices, quoteMode, quoteTrend, taxType);
    }

    /**
     * Keeps each supplier's latest quote per subject (subject 0 for a whole-bill bid, quotemode "1"), ranks the
     * suppliers on it (lowest first, highest first when the trend is "3"; equal values share a rank) and
     * records the lowest and highest prices and amounts of those quotes.
     */
    public void dealBidInfo() {
        bidMatterPriceInfos.clear();
        supplierQuoteInfos.clear();
        Map<Long, Map<Long, SubjectMatterPriceInfo>> latest = new LinkedHashMap<>();
        for (SubjectMatterPriceInfo info : prices) {
            long subject = "1".equals(quoteMode) ? 0L : info.subjectId;
            Map<Long, SubjectMatterPriceInfo> bySupplier = latest.computeIfAbsent(subject, k -> new LinkedHashMap<>());
            SubjectMatterPriceInfo old = bySupplier.get(info.supplierId);
            if (old == null || isAfter(info, old)) {
                bySupplier.put(info.supplierId, info);
            }
        }
        boolean desc = "3".equals(quoteTrend);
        for (Map.Entry<Long, Map<Long, SubjectMatterPriceInfo>> subject : latest.entrySet()) {
            List<SubjectMatterPriceInfo> list = new ArrayList<>(subject.getValue().values());
            Comparator<SubjectMatterPriceInfo> cmp = Comparator.comparing(this::rankValue);
            list.sort(desc ? cmp.reversed() : cmp);
            BidMatterPriceInfo matter = new BidMatterPriceInfo();
            for (int i = 0; i < list.size(); i++) {
                SubjectMatterPriceInfo info = list.get(i);
                boolean tie = i > 0 && rankValue(info).compareTo(rankValue(list.get(i - 1))) == 0;
                info.ranking = tie ? list.get(i - 1).ranking : i + 1;
                supplierQuoteInfos.computeIfAbsent(info.supplierId, k -> new SupplierQuoteInfo())
                        .getBidMatterPriceInfoHashMap().put(subject.getKey(), info);
                matter.lowestQuotePrice = min(matter.lowestQuotePrice, info.price);
                matter.highestQuotePrice = max(matter.highestQuotePrice, info.price);
                matter.lowestQuoteTaxPrice = min(matter.lowestQuoteTaxPrice, info.taxPrice);
                matter.highestQuoteTaxPrice = max(matter.highestQuoteTaxPrice, info.taxPrice);
                matter.lowestQuoteTaxAmount = min(matter.lowestQuoteTaxAmount, info.amount);
                matter.highestQuoteTaxAmount = max(matter.highestQuoteTaxAmount, info.amount);
            }
            bidMatterPriceInfos.put(subject.getKey(), matter);
        }
    }

    private static boolean isAfter(SubjectMatterPriceInfo a, SubjectMatterPriceInfo b) {
        return a.quoteDate != null && (b.quoteDate == null || a.quoteDate.after(b.quoteDate));
    }

    /** Amount when known, else the price the tax type enters ("2": untaxed price, otherwise tax price). */
    private BigDecimal rankValue(SubjectMatterPriceInfo info) {
        BigDecimal value = info.amount != null ? info.amount : "2".equals(taxType) ? info.price : info.taxPrice;
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal min(BigDecimal a, BigDecimal b) {
        return a == null ? b : b == null ? a : a.min(b);
    }

    private static BigDecimal max(BigDecimal a, BigDecimal b) {
        return a == null ? b : b == null ? a : a.max(b);
    }

    public Map<Long, BidMatterPriceInfo> getBidMatterPriceInfos() {
        return bidMatterPriceInfos;
    }

    public Map<Long, SupplierQuoteInfo> getSupplierQuoteInfos() {
        return supplierQuoteInfos;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getQuoteTrend() {
        return quoteTrend;
    }
}
