/*
 * Serves the quote tool's auto-fill. For the given inquiry numbers it reads the audited, non-void
 * quotes of the user's suppliers, newest first. It keeps one set of price fields for each inquiry
 * material entry. The result maps the source entry id to a field-to-value map.
 */
package kd.scm.quo.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * Quote tool auto-fill (DispatchServiceHelper "IQuoteAutoFillService"): the user's latest audited
 * quote prices on the given inquiries.
 */
public class QuoteAutoFillServiceImp {

    /**
     * These names are both the column aliases in the query and the keys of each result map.
     */
    private static final String[] PRICE_FIELDS = {"taxrateid", "taxrate", "price", "taxprice", "quotecurr", "exrate"};

    /**
     * Inquiry material entry id (the quote row's srcentryid) -> taxrateid, taxrate, price, taxprice,
     * quotecurr, exrate of the latest audited, non-void quote of the user's suppliers.
     */
    public Map<String, Map<String, Object>> getPriceInfoMap(List<String> billnos) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // When there are no inquiry numbers or no supplier, an empty map is returned without a
        // query.
        if (billnos == null || billnos.isEmpty() || suppliers == null || suppliers.isEmpty()) {
            return result;
        }
        // Only quote rows whose entry status is COMMON are read, and a quote yields one result row
        // for each such material row.
        QFilter filter = new QFilter("inquiryno", "in", billnos)
            .and(new QFilter("supplier", "in", suppliers))
            .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()))
            .and(new QFilter("bizstatus", "!=", "C").or(QFilter.isNull("bizstatus")))
            .and(new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal()));
        StringBuilder select = new StringBuilder("id,materialentry.srcentryid srcentryid");
        for (String field : PRICE_FIELDS) {
            select.append(",materialentry.").append(field).append(' ').append(field);
        }
        // Sorting newest first by bill date and then id lets the first row for each srcentryid
        // win. Quotes of day 1 and day 2 for the same inquiry row give day 2's prices.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "quo_quote", select.toString(),
            new QFilter[] {filter}, "billdate desc,id desc");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String srcEntryId = row.getString("srcentryid");
                // Blank source ids are skipped. A later row for an id already seen is older, so it
                // is dropped.
                if (srcEntryId == null || srcEntryId.trim().isEmpty() || result.containsKey(srcEntryId)) {
                    continue;
                }
                Map<String, Object> prices = new HashMap<>(8);
                for (String field : PRICE_FIELDS) {
                    prices.put(field, row.get(field));
                }
                result.put(srcEntryId, prices);
            }
        } finally {
            // Closing in finally frees the data set even when reading a row throws.
            dataSet.close();
        }
        return result;
    }
}
