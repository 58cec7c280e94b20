/*
 * Supplies the filters for which inquiries the current user may see, and handles declining a
 * quote. verifyUnQuote reuses QuoInquiryUtil.verifyQuote and then forbids declining once the
 * current turn has a quote. confirmUnquote updates the user's supplier rows of the current turn
 * and saves the inquiry, then voids the matching quotes and saves them.
 */
package kd.scm.quo.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.quo.common.QuoInquiryUtil;

/**
 * Inquiry visibility and declining a quote for the current user's suppliers.
 */
public class QuoInquiryServiceImp implements IQuoInquiryService {

    /** Audited inquiries open to all suppliers (supscope "1") or inviting one of the user's suppliers. */
    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>(2);
        // The two conditions are returned as separate filters, so the caller applies them
        // together.
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        filters.add(new QFilter("supscope", "=", "1")
            .or(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner())));
        return filters;
    }

    @Override
    public Map<String, Object> verifyUnQuote(Object inquiryPk) {
        // The inquiry is loaded fresh by its key, so the check sees only saved data.
        DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(inquiryPk, "quo_inquiry");
        if (inquiry == null) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("succed", "false");
            result.put("message", ResManager.loadKDString("询价单不存在。", "QuoInquiryServiceImp_0", "scm-quo-formplugin"));
            return result;
        }
        Map<String, Object> result = QuoInquiryUtil.verifyQuote(inquiry);
        // Declining is refused once a row of the current turn shows a quote, even though
        // verifyQuote passed.
        if ("true".equals(result.get("succed")) && QuoInquiryUtil.hasQuotedInCurrTurns(inquiry)) {
            result.put("succed", "false");
            result.put("message", ResManager.loadKDString("本轮已报价，不能不报价。", "QuoInquiryServiceImp_1", "scm-quo-formplugin"));
        }
        return result;
    }

    /**
     * Marks the user's supplier rows of the current turn "F" (out, supplierbizstatus "D"), adding a
     * row for a supplier not yet on an open first-turn inquiry, and voids (bizstatus "C") its quotes of that turn.
     */
    @Override
    public boolean confirmUnquote(Object inquiryPk) {
        DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(inquiryPk, "quo_inquiry");
        if (inquiry == null) {
            return false;
        }
        // Suppliers are taken for the inquiry's org, so all such suppliers of the user are
        // declined together.
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(inquiry.getLong("org_id"));
        String turns = inquiry.getString("turns");
        boolean changed = false;
        for (Long supplierId : suppliers) {
            DynamicObject row = QuoInquiryUtil.getTurnRow(inquiry, supplierId);
            // A supplier without a row of the current turn is only added on an open first turn;
            // otherwise it is skipped.
            if (row == null && !QuoInquiryUtil.isOpenFirstTurn(inquiry)) {
                continue;
            }
            if (row == null) {
                row = inquiry.getDynamicObjectCollection("entryentity").addNew();
                row.set("supplier_id", supplierId);
                row.set("entryturns", turns);
                // entrycount is set to the turn, which is the value the inquiry list shows in its
                // turns column.
                row.set("entrycount", turns);
                row.set("canshow", Boolean.TRUE);
            } else if ("F".equals(row.getString("supentrystatus"))) {
                // A row that is already declined is left unchanged and does not count as a change,
                // so declining twice returns false the second time.
                continue;
            }
            row.set("supentrystatus", "F");
            row.set("supplierbizstatus", "D");
            row.set("quoter_id", RequestContext.get().getCurrUserId());
            changed = true;
        }
        if (!changed) {
            return false;
        }
        // The inquiry is saved first, and the quotes are voided only after that.
        SaveServiceHelper.save(new DynamicObject[] {inquiry});
        QFilter quoteFilter = new QFilter("inquiryno", "=", inquiry.getString("billno"))
            .and(new QFilter("supplier", "in", suppliers)).and(new QFilter("turns", "=", turns));
        DynamicObject[] quotes = BusinessDataServiceHelper.load("quo_quote", "bizstatus", new QFilter[] {quoteFilter});
        for (DynamicObject quote : quotes) {
            quote.set("bizstatus", "C");
        }
        SaveServiceHelper.save(quotes);
        return true;
    }
}
