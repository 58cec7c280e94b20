/*
 * Decides whether the current user's suppliers may quote an inquiry and finds their rows and quote
 * bills for its current turn. verifyQuote picks the user's row through getCurrentRow and then
 * applies its checks in a fixed order. The turn helpers sameTurn, isFirstTurn and isOpenFirstTurn
 * are shared with the quick quote operation and the decline service. Quote lookups go through
 * queryLastQuote, which keeps the newest matching bill by bill date and then by id.
 */
package kd.scm.quo.common;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.quo.service.QuoInquiryServiceImp;

/**
 * Inquiry checks for the current user's suppliers. Supplier rows (entryentity): supentrystatus "A"/"B"
 * quoted, "F" out of the turn; canshow marks a supplier's current row. Quote bills of an inquiry are
 * found by inquiryno, supplier and turns; bizstatus "C" marks a void quote.
 */
public class QuoInquiryUtil {

    /**
     * Inquiry bizstatus values under which quoting is allowed; verifyQuote reads them by index.
     */
    private static final String[] QUOTABLE_STATUS = {"A", "F"};

    /** May the user quote this inquiry now: "succed" "true"/"false", "message". */
    public static Map<String, Object> verifyQuote(DynamicObject inquiry) {
        Map<String, Object> result = new HashMap<>(2);
        String message = null;
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        String bizStatus = inquiry.getString("bizstatus");
        String turns = inquiry.getString("turns");
        DynamicObject row = getCurrentRow(inquiry, suppliers);
        // The supplier row's own deadline wins over the inquiry end date. When neither is set, the
        // deadline check is skipped.
        Date deadline = row != null && row.getDate("deadline") != null ? row.getDate("deadline") : inquiry.getDate("enddate");
        // The checks run in this order and the first failure sets the message. For example, a
        // supplier that declined and is also past the deadline is told the deadline has passed.
        if (suppliers == null || suppliers.isEmpty()) {
            message = ResManager.loadKDString("当前用户没有对应的供应商，不能报价。", "QuoInquiryUtil_0", "scm-quo-formplugin");
        } else if (!QUOTABLE_STATUS[0].equals(bizStatus) && !QUOTABLE_STATUS[1].equals(bizStatus)) {
            message = ResManager.loadKDString("询价单不在报价中，不能报价。", "QuoInquiryUtil_1", "scm-quo-formplugin");
        } else if (deadline != null && deadline.before(TimeServiceHelper.now())) {
            message = ResManager.loadKDString("报价已截止，不能报价。", "QuoInquiryUtil_2", "scm-quo-formplugin");
        } else if (row != null && "F".equals(row.getString("supentrystatus"))) {
            message = ResManager.loadKDString("您已放弃本轮报价。", "QuoInquiryUtil_3", "scm-quo-formplugin");
        } else if (row == null ? !isFirstTurn(turns) : !sameTurn(turns, row.getString("entryturns"))) {
            message = ResManager.loadKDString("您未被邀请参与本轮报价。", "QuoInquiryUtil_4", "scm-quo-formplugin");
        }
        result.put("succed", message == null ? "true" : "false");
        result.put("message", message);
        return result;
    }

    /** The user's supplier has quoted (row status "A"/"B") in the inquiry's current turn. */
    public static boolean hasQuotedInCurrTurns(DynamicObject inquiry) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        String turns = inquiry.getString("turns");
        // Only rows of the current turn count, so a quote from an earlier turn does not stop the
        // supplier from declining a later one.
        for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
            String status = row.getString("supentrystatus");
            if (isUserRow(row, suppliers) && ("A".equals(status) || "B".equals(status))
                && sameTurn(turns, row.getString("entryturns"))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the user's quote bill of the current turn for editing; true when there is one. */
    public static boolean jumpToQuoteBill(IFormView view, DynamicObject inquiry) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // Returns false without opening anything when there is no inquiry, no supplier, or no
        // non-void quote of the current turn.
        if (inquiry == null || suppliers == null || suppliers.isEmpty()) {
            return false;
        }
        // The filter spans all of the user's suppliers and only the latest quote is kept, so at
        // most one bill opens.
        DynamicObject quote = queryLastQuote(inquiry, new QFilter("supplier", "in", suppliers));
        if (quote == null) {
            return false;
        }
        view.showForm(BillFormUtil.assembleShowBillFormParam("quo_quote", ShowType.MainNewTabPage, OperationStatus.EDIT,
            quote.getLong("id"), null, null));
        return true;
    }

    /** Records "not quoting" for the user's supplier (same as QuoInquiryServiceImp.confirmUnquote). */
    public static void confirmUnquote(DynamicObject inquiry) {
        // The service reloads the inquiry by its key, so unsaved changes on the given object are
        // not used.
        new QuoInquiryServiceImp().confirmUnquote(inquiry.getPkValue());
    }

    /** Latest non-void quote bill of the supplier for the inquiry's current turn, or null. */
    public static DynamicObject getLastQuoteBill(DynamicObject inquiry, Long supplierId) {
        return queryLastQuote(inquiry, new QFilter("supplier", "=", supplierId));
    }

    /** Edition switch: default tax rate from the material master data (setting "isXKGalaxy"). */
    public static boolean isXKGalaxy() {
        // The comparison ignores case, and a missing setting returns false.
        return "true".equalsIgnoreCase(RequestContext.getSetting("isXKGalaxy"));
    }

    /**
     * Material data per master id whatever its enable status; the stand-in material carries no use
     * org, so useOrgId does not narrow it.
     */
    public static Map<Long, DynamicObject> queryCommonMaterialWithOutEnableStatus(Long useOrgId, Set<Long> materialMasterIds,
        QFilter extraFilter, String selectFields) {
        // materialMasterIds must not be null, because its size also sizes the result map.
        QFilter filter = new QFilter("masterid", "in", materialMasterIds);
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        Map<Long, DynamicObject> result = new HashMap<>(materialMasterIds.size());
        // masterid is always selected so the result can be keyed by it; selectFields is appended
        // exactly as given.
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "masterid," + selectFields, new QFilter[] {filter})) {
            // putIfAbsent keeps the first row returned for each master id, so several materials
            // sharing one master give a single entry.
            result.putIfAbsent(material.getLong("masterid"), material);
        }
        return result;
    }

    /**
     * The user's row of the inquiry's current turn over all the user's suppliers, one not declined ("F") first;
     * without one, the user's first row flagged canshow; or null.
     */
    private static DynamicObject getCurrentRow(DynamicObject inquiry, List<Long> suppliers) {
        DynamicObject turnRow = null;
        DynamicObject shownRow = null;
        for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
            if (!isUserRow(row, suppliers)) {
                continue;
            }
            // A current-turn row replaces turnRow only while turnRow is declined. With rows F, A,
            // B of that turn, A is kept. When every row of the turn is declined, the last F row is
            // kept.
            if (sameTurn(inquiry.getString("turns"), row.getString("entryturns"))
                && (turnRow == null || "F".equals(turnRow.getString("supentrystatus")))) {
                turnRow = row;
            }
            // canshow is only a fallback and is used when the user has no row of the current turn.
            if (shownRow == null && row.getBoolean("canshow")) {
                shownRow = row;
            }
        }
        return turnRow != null ? turnRow : shownRow;
    }

    private static boolean isUserRow(DynamicObject row, List<Long> suppliers) {
        DynamicObject supplier = row.getDynamicObject("supplier");
        return supplier != null && suppliers != null && suppliers.contains(Long.valueOf(supplier.getPkValue().toString()));
    }

    /** The supplier's row of the inquiry's current turn (the last such row), or null. */
    public static DynamicObject getTurnRow(DynamicObject inquiry, long supplierId) {
        DynamicObject turnRow = null;
        for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
            // Later matching rows override earlier ones, unlike getCurrentRow, which prefers a row
            // that is not declined.
            if (row.getLong("supplier_id") == supplierId && sameTurn(inquiry.getString("turns"), row.getString("entryturns"))) {
                turnRow = row;
            }
        }
        return turnRow;
    }

    /** A first turn open to all suppliers: there a supplier without a row may still take part. */
    public static boolean isOpenFirstTurn(DynamicObject inquiry) {
        // turns must be "1" after trimming. Unlike isFirstTurn, a null or blank turn does not
        // count as the first turn here.
        return !"2".equals(inquiry.getString("supscope")) && sameTurn("1", inquiry.getString("turns"));
    }

    public static boolean sameTurn(String turns, String entryTurns) {
        // String.valueOf turns null into "null", so two nulls match but null never matches a
        // blank. Surrounding spaces are ignored, so " 2" equals "2 ".
        return String.valueOf(turns).trim().equals(String.valueOf(entryTurns).trim());
    }

    private static boolean isFirstTurn(String turns) {
        return turns == null || turns.trim().isEmpty() || "1".equals(turns.trim());
    }

    private static DynamicObject queryLastQuote(DynamicObject inquiry, QFilter supplierFilter) {
        // Quotes are matched on the inquiry's bill number and turn. Void quotes (bizstatus "C")
        // are left out, while quotes with an empty status are kept.
        QFilter filter = new QFilter("inquiryno", "=", inquiry.getString("billno")).and(supplierFilter)
            .and(new QFilter("turns", "=", inquiry.getString("turns")))
            .and(new QFilter("bizstatus", "!=", "C").or(QFilter.isNull("bizstatus")));
        DynamicObject last = null;
        for (DynamicObject quote : QueryServiceHelper.query("quo_quote", "id,billdate", new QFilter[] {filter})) {
            // A single scan keeps the greatest quote by compare, so the query needs no sort order.
            if (last == null || compare(quote, last) > 0) {
                last = quote;
            }
        }
        return last;
    }

    private static int compare(DynamicObject a, DynamicObject b) {
        Date da = a.getDate("billdate");
        Date db = b.getDate("billdate");
        // The bill date decides. When either date is missing or the dates are equal, the id
        // decides, so two quotes of the same day with ids 10 and 12 give 12.
        if (da != null && db != null && da.compareTo(db) != 0) {
            return da.compareTo(db);
        }
        return Long.compare(a.getLong("id"), b.getLong("id"));
    }
}
