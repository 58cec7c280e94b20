/*
 * Checks the current user's suppliers against a bid bill's supquoentry rows. Each method gets the
 * user's supplier ids from BizPartnerUtil and scans the rows, matching suppliers through
 * isUserSupplier. checkUserIsEnroll gives a plain yes or no. verifyJoinBidHall returns a two-key
 * map of "succed" and "message" that explains the first failed check.
 */
package kd.scm.quo.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * Checks of the current user's suppliers against a bid bill (its supquoentry rows).
 */
public class QuoBidBillUtil {

    /** True when a supquoentry row of one of the user's suppliers carries its enrolment, or registration is skipped. */
    public static boolean checkUserIsEnroll(DynamicObject bidBill) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for (DynamicObject row : bidBill.getDynamicObjectCollection("supquoentry")) {
            // The skip flag only counts on a row of one of the user's suppliers, so a bill without
            // such a row gives false even when registration is skipped.
            if (isUserSupplier(row, suppliers)
                && (bidBill.getBoolean("skipregistration") || row.getDynamicObject("supenroll") != null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user may enter the bid hall when one of its suppliers is on the bill, enrolled unless
     * registration is skipped, and the bid is running, paused or ended.
     */
    public static Map<String, Object> verifyJoinBidHall(DynamicObject bidBill) {
        Map<String, Object> result = new HashMap<>(2);
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        boolean onBill = false;
        // Starting from the skip flag makes a skipped registration count as enrolled, but only
        // once onBill is also true. The loop runs to the end, so any enrolled row of the user's
        // suppliers is enough.
        boolean enrolled = bidBill.getBoolean("skipregistration");
        for (DynamicObject row : bidBill.getDynamicObjectCollection("supquoentry")) {
            if (isUserSupplier(row, suppliers)) {
                onBill = true;
                enrolled = enrolled || row.getDynamicObject("supenroll") != null;
            }
        }
        String status = bidBill.getString("bidstatus");
        String message = null;
        // The checks run in this order and the first failure sets the message. For example, a
        // supplier on the bill but not enrolled gets the second message whatever the bid status
        // is.
        if (!onBill) {
            message = ResManager.loadKDString("您的供应商不在本次竞价范围内，不能参与竞价。", "QuoBidBillUtil_0", "scm-quo-formplugin");
        } else if (!enrolled) {
            message = ResManager.loadKDString("您尚未报名，不能参与竞价。", "QuoBidBillUtil_1", "scm-quo-formplugin");
        } else if (BidStatusEnum.ENROLMENT.getVal().equals(status) || BidStatusEnum.DEADLINE.getVal().equals(status)) {
            message = ResManager.loadKDString("竞价尚未开始，请在开标后进入竞价大厅。", "QuoBidBillUtil_2", "scm-quo-formplugin");
        } else if (!BidStatusEnum.BIDDING.getVal().equals(status) && !BidStatusEnum.PAUSED.getVal().equals(status)
            && !BidStatusEnum.END.getVal().equals(status)) {
            message = ResManager.loadKDString("当前竞价状态不允许进入竞价大厅。", "QuoBidBillUtil_3", "scm-quo-formplugin");
        }
        // "succed" holds the string "true" or "false", not a Boolean, and "message" is null on
        // success.
        result.put("succed", message == null ? "true" : "false");
        result.put("message", message);
        return result;
    }

    private static boolean isUserSupplier(DynamicObject row, List<Long> suppliers) {
        DynamicObject supplier = row.getDynamicObject("entrysupplier");
        // A null supplier list or a row without a supplier gives false. The key goes through
        // toString, so it must be a decimal number or Long.valueOf throws NumberFormatException.
        return supplier != null && suppliers != null
            && suppliers.contains(Long.valueOf(supplier.getPkValue().toString()));
    }
}
