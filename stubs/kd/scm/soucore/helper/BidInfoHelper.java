// Stand-in for the vendor's soucore BidInfoHelper: turns the bid bill's quote rows into price infos and ranges.
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;

public class BidInfoHelper {

    /** One price info per quoentry row; the subject is the material row id, 0 for a whole-bill bid. */
    public static List<SubjectMatterPriceInfo> convertToSubjectMatterPriceInfoByQuoBidBill(DynamicObject bidBill) {
        List<SubjectMatterPriceInfo> infos = new ArrayList<>();
        boolean whole = "1".equals(bidBill.getString("quotemode"));
        String taxType = bidBill.getString("taxtype");
        for (DynamicObject row : bidBill.getDynamicObjectCollection("quoentry")) {
            infos.add(SubjectMatterPriceInfo.builder()
                    .subjectId(whole ? 0L : subjectOf(row))
                    .supplierId(row.getLong("quotesupplier_id"))
                    .price(row.getBigDecimal("quoteprice"))
                    .taxPrice(row.getBigDecimal("quotetaxprice"))
                    .taxRate(row.getBigDecimal("quotaxrate"))
                    .taxRateId(row.getLong("quotaxrateid_id"))
                    .amount(row.getBigDecimal("quoteamount"))
                    .quoteDate(row.getDate("quotedate"))
                    .taxType(taxType)
                    .build());
        }
        return infos;
    }

    /**
     * Rows come newest first: the first price seen per material row is the newest, and per supplier its own
     * newest. The price is the untaxed one for tax type "2", else the tax price.
     */
    public static void dealRangeInfo(Map<Long, BigDecimal> newestPriceMap, Map<Long, Map<String, BigDecimal>> supplierDataMap,
            DynamicObject quoteRow, String taxType) {
        Long subject = subjectOf(quoteRow);
        BigDecimal price = "2".equals(taxType) ? quoteRow.getBigDecimal("quoteprice") : quoteRow.getBigDecimal("quotetaxprice");
        newestPriceMap.putIfAbsent(subject, price);
        supplierDataMap.computeIfAbsent(subject, k -> new LinkedHashMap<>())
                .putIfAbsent(String.valueOf(quoteRow.getLong("quotesupplier_id")), price);
    }

    /** Lowest amount first; highest first when the trend is "3". */
    public static void sortSupplierQuoteRangeInfo(List<Map.Entry<String, BigDecimal>> supplierAmounts, String quoteTrend) {
        Comparator<Map.Entry<String, BigDecimal>> cmp = Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue());
        supplierAmounts.sort("3".equals(quoteTrend) ? cmp.reversed() : cmp);
    }

    private static long subjectOf(DynamicObject quoteRow) {
        String rowId = quoteRow.getString("materialrowid");
        return StringUtils.isBlank(rowId) ? 0L : Long.parseLong(rowId.trim());
    }
}
