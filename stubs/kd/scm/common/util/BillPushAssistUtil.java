// Stand-in for the vendor's BillPushAssistUtil: makes a quote bill from an inquiry, or refills one, from price maps.
package kd.scm.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;

public class BillPushAssistUtil {
    private static final String ENTRY = "materialentry";
    private static final String RES = "scm-common-util";
    /** Head fields of the inquiry that the quote does not take over. */
    private static final List<String> SKIP_HEAD = Arrays.asList("id", "billno", "billdate", "billstatus", "bizstatus", "auditdate",
            "enddate", "supplier", "bizpartner");
    /** Row fields neither copied from the inquiry row nor written from a price map. */
    private static final List<String> SKIP_ROW = Arrays.asList("id", "seq", "srcentryid", "entryid", "entrystatus");

    /**
     * A quote bill of targetEntity for params "supplier" (else the user's first supplier of the org) from the
     * srcEntity bill numbered billNo: the head from
     * the inquiry, one row per inquiry material row that has a price map (keyed by the inquiry row id). Saved;
     * the result maps billNo to the new quote id, or to a message when nothing could be made.
     */
    public static Map<String, Object> pushBill(String billNo, String srcEntity, String targetEntity,
            Map<Long, Map<String, Object>> priceMaps, Map<String, Long> params) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject found = QueryServiceHelper.queryOne(srcEntity, "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        Long supplierId = params == null ? null : params.get("supplier");
        if (found == null) {
            result.put(billNo, ResManager.loadKDString("找不到询价单。", "BillPushAssistUtil_0", RES));
            return result;
        }
        DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(found.get("id"), srcEntity);
        if (supplierId == null || supplierId == 0L) {
            // None named: the current user's first supplier that deals with the inquiry's org.
            List<Long> own = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(inquiry.getLong("org_id"));
            supplierId = own.isEmpty() ? null : own.get(0);
        }
        if (supplierId == null) {
            result.put(billNo, ResManager.loadKDString("没有报价供应商。", "BillPushAssistUtil_1", RES));
            return result;
        }
        DynamicObject quote = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        copySameNamed(inquiry, quote, SKIP_HEAD);
        quote.set("billno", nextBillNo(targetEntity, billNo));
        quote.set("billdate", TimeServiceHelper.now());
        quote.set("billstatus", "A");
        quote.set("inquiryno", billNo);
        quote.set("supplier_id", supplierId);
        if (has(quote, "turnscount")) {
            quote.set("turnscount", inquiry.get("turns"));
        }
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
        Object partner = supplier == null ? null : supplier.get("bizpartner");
        quote.set("bizpartner", partner != null ? partner : inquiry.get("bizpartner"));
        DynamicObjectCollection quoteRows = quote.getDynamicObjectCollection(ENTRY);
        for (DynamicObject inquiryRow : inquiry.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> priceMap = priceMaps.get(inquiryRow.getLong("id"));
            if (priceMap == null) {
                continue;
            }
            DynamicObject row = quoteRows.addNew();
            copySameNamed(inquiryRow, row, SKIP_ROW);
            row.set("srcentryid", String.valueOf(inquiryRow.getLong("id")));
            row.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
            applyPriceMap(row, priceMap);
        }
        if (quoteRows.isEmpty()) {
            result.put(billNo, ResManager.loadKDString("没有可报价的物料。", "BillPushAssistUtil_2", RES));
            return result;
        }
        recalculate(quote);
        DynamicObjectUtil.setBillEntrySeq(quote, ENTRY);
        SaveServiceHelper.save(new DynamicObject[]{quote});
        result.put(billNo, Long.valueOf(quote.getLong("id")));
        return result;
    }

    /** Writes each price map (keyed by quote row id) onto its row and recalculates; the caller saves. */
    public static void fillQuoteInfo(String billNo, DynamicObject quoteBill, Map<Long, Map<String, Object>> priceMaps,
            Map<String, Object> resultMap) {
        int filled = 0;
        for (DynamicObject row : quoteBill.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> priceMap = priceMaps.get(row.getLong("id"));
            if (priceMap != null) {
                applyPriceMap(row, priceMap);
                filled++;
            }
        }
        if (filled == 0) {
            resultMap.put(billNo, ResManager.loadKDString("没有可报价的物料。", "BillPushAssistUtil_2", RES));
            return;
        }
        recalculate(quoteBill);
        resultMap.put(billNo, Long.valueOf(quoteBill.getLong("id")));
    }

    private static void recalculate(DynamicObject quote) {
        new Cal4MultCurrencyObj().reCalBill(quote, ENTRY);
        Cal4MultCurrencyObj.calCost(quote, ENTRY);
    }

    /** Every key naming a field of the row is written, then each non-null "x_id" (pk of base data field x). */
    private static void applyPriceMap(DynamicObject row, Map<String, Object> priceMap) {
        for (boolean ids : new boolean[]{false, true}) {
            for (Map.Entry<String, Object> e : priceMap.entrySet()) {
                String key = e.getKey();
                String field = ids ? key.substring(0, Math.max(0, key.length() - 3)) : key;
                if (key.endsWith("_id") == ids && !SKIP_ROW.contains(field) && has(row, field) && !(ids && e.getValue() == null)) {
                    row.set(key, e.getValue());
                }
            }
        }
    }

    private static void copySameNamed(DynamicObject from, DynamicObject to, List<String> skip) {
        DynamicObjectType toType = to.getDynamicObjectType();
        for (IDataEntityProperty prop : from.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            DynamicProperty target = toType.getProperty(name);
            if (target != null && !skip.contains(name) && !(prop instanceof EntryProp) && !(target instanceof EntryProp)
                    && !(target instanceof AttachmentProp)) {
                to.set(name, from.get(name));
            }
        }
    }

    private static boolean has(DynamicObject obj, String field) {
        return obj.getDynamicObjectType().getProperty(field) != null;
    }

    /** The inquiry number with the next free "-n" suffix. */
    private static String nextBillNo(String entity, String inquiryNo) {
        int n = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("inquiryno", "=", inquiryNo)}).size();
        String billNo;
        do {
            n++;
            billNo = inquiryNo + "-" + n;
        } while (QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("billno", "=", billNo)}) != null);
        return billNo;
    }
}
