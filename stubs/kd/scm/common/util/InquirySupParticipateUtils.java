// Stand-in for the vendor's InquirySupParticipateUtils: a supplier row's turns and participation status on an inquiry.
package kd.scm.common.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public class InquirySupParticipateUtils {
    private static final String WAIT_QUOTE = "A";
    private static final String NOT_PARTICIPATED = "D";

    // Highest entryturns per business partner of the row's supplier: all the user's rows count together.
    public static void calMaxTurnsMap(Map<String, Integer> turnsMap, DynamicObject supRow) {
        String key = String.valueOf(supRow.get("supplier.bizpartner.id"));
        int turns = supRow.getInt("entryturns");
        Integer max = turnsMap.get(key);
        if (max == null || turns > max) {
            turnsMap.put(key, turns);
        }
    }

    // A row with no status, or still waiting, becomes "D" (not participated) once its deadline
    // has passed; a row with no status before the deadline is waiting ("A"). Other statuses stay.
    public static void setSupProStatus(DynamicObject supRow, Date deadline, String statusField, String currentStatus) {
        boolean blank = currentStatus == null || currentStatus.trim().isEmpty();
        if (!blank && !WAIT_QUOTE.equals(currentStatus)) {
            return;
        }
        boolean passed = deadline != null && deadline.before(TimeServiceHelper.now());
        supRow.set(statusField, passed ? NOT_PARTICIPATED : WAIT_QUOTE);
    }

    // The row of the current turn (canshow) is the one whose status the header shows.
    public static boolean isShowSelect(DynamicObject supRow) {
        return supRow.getBoolean("canshow");
    }
}
