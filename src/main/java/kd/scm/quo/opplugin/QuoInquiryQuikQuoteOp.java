/*
 * Runs inside the operation's transaction. Each inquiry is first checked with verifyQuote, then
 * its material rows of the current turn are collected. Each of the user's suppliers in the
 * inquiry's org then gets a bill pushed from the inquiry. Failures are gathered as
 * "billno:message" lines, and the operation fails with them only when no bill at all was made.
 */
package kd.scm.quo.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.quo.common.QuoInquiryUtil;
import net.sf.json.JSONArray;

/**
 * Quick quote (quikquote) on inquiries: a draft quote bill for each of the user's suppliers that may quote the
 * current turn and has no quote of it yet, with the material rows of that turn. The new ids go to the option
 * variable targetBillIds as a JSON array.
 */
public class QuoInquiryQuikQuoteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> ids = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (DynamicObject inquiry : e.getDataEntities()) {
            String billNo = inquiry.getString("billno");
            Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiry);
            if (!"true".equals(checkMap.get("succed"))) {
                messages.add(billNo + ":" + checkMap.get("message"));
                continue;
            }
            String turns = inquiry.getString("turns");
            Map<Long, Map<String, Object>> priceMaps = new HashMap<>();
            for (DynamicObject row : inquiry.getDynamicObjectCollection("materialentry")) {
                String newest = row.getString("newestturns");
                // Material rows with a blank newestturns are taken as well as those of the current
                // turn. Each row id maps to an empty value map.
                if (newest == null || newest.trim().isEmpty() || QuoInquiryUtil.sameTurn(turns, newest)) {
                    priceMaps.put(row.getLong("id"), new HashMap<>());
                }
            }
            for (Long supplierId : BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(inquiry.getLong("org_id"))) {
                // A supplier that already has a non-void quote of the current turn is skipped, so
                // running quick quote again makes no duplicate.
                if (!mayQuote(inquiry, supplierId) || QuoInquiryUtil.getLastQuoteBill(inquiry, supplierId) != null) {
                    continue;
                }
                Map<String, Long> params = new HashMap<>(1);
                params.put("supplier", supplierId);
                // The push result is read by bill number. A Long is the new bill's id, and any
                // other value is reported as the reason it failed.
                Object result = BillPushAssistUtil.pushBill(billNo, "sou_inquiry", "sou_quote", priceMaps, params).get(billNo);
                if (result instanceof Long) {
                    ids.add((Long) result);
                } else {
                    messages.add(billNo + ":" + result);
                }
            }
        }
        // Once at least one bill is made, the messages gathered for other inquiries or suppliers
        // are not shown.
        if (ids.isEmpty()) {
            throw new KDBizException(messages.isEmpty()
                ? ResManager.loadKDString("没有可以生成报价单的供应商。", "QuoInquiryQuikQuoteOp_0", "scm-quo-formplugin")
                : String.join("\n", messages));
        }
        // Callers read the new ids from targetBillIds as a JSON array such as [101,102].
        getOption().setVariableValue("targetBillIds", JSONArray.fromObject(ids).toString());
    }

    /** Its row of the current turn unless declined ("F"); without one, only a first turn open to all. */
    private static boolean mayQuote(DynamicObject inquiry, Long supplierId) {
        // Unlike verifyQuote this looks at a single supplier, so one supplier that declined does
        // not stop the others.
        DynamicObject current = QuoInquiryUtil.getTurnRow(inquiry, supplierId);
        return current == null ? QuoInquiryUtil.isOpenFirstTurn(inquiry) : !"F".equals(current.getString("supentrystatus"));
    }
}
