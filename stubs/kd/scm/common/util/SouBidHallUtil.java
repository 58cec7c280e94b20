// Stand-in for the vendor's SouBidHallUtil: remaining bid time of a bid bill and ordering of quote rows.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

public class SouBidHallUtil {
    /**
     * Remaining bid time in ms, never below 0. Before any pause or delay it is opendate + bidtime
     * minutes - now. A delay or a resumed pause records in bidrestoftime the time left at the
     * moment pausetime, so then it is bidrestoftime - (now - pausetime). While paused (status
     * PAUSED) the clock stands at pausestarttime, the start of the pause. Statuses after the
     * bidding (evaluating, confirmed, ended, terminated) have no time left.
     */
    public static long getRestOfTime(DynamicObject bidBill) {
        String status = bidBill.getString("bidstatus");
        Date openDate = bidBill.getDate("opendate");
        if (openDate == null || !(BidStatusEnum.ENROLMENT.getVal().equals(status) || BidStatusEnum.DEADLINE.getVal().equals(status)
                || BidStatusEnum.BIDDING.getVal().equals(status) || BidStatusEnum.PAUSED.getVal().equals(status))) {
            return 0L;
        }
        Date pauseTime = bidBill.getDate("pausetime");
        Date pauseStart = bidBill.getDate("pausestarttime");
        long at = TimeServiceHelper.now().getTime();
        if (BidStatusEnum.PAUSED.getVal().equals(status) && pauseStart != null
                && (pauseTime == null || !pauseStart.before(pauseTime))) {
            at = Math.min(at, pauseStart.getTime());
        }
        long rest;
        if (pauseTime != null) {
            rest = bidBill.getLong("bidrestoftime") - (at - pauseTime.getTime());
        } else {
            rest = openDate.getTime() + bidBill.getLong("bidtime") * 60L * 1000L - at;
        }
        return Math.max(rest, 0L);
    }

    // order -1: newest first; otherwise oldest first. Rows without a date go last.
    public static void sortByQuoteDate(DynamicObjectCollection quoteRows, int order) {
        Comparator<DynamicObject> byDate = Comparator.comparing(row -> row.getDate("quotedate"),
                Comparator.nullsLast(order < 0 ? Comparator.<Date>reverseOrder() : Comparator.<Date>naturalOrder()));
        List<DynamicObject> sorted = new ArrayList<>(quoteRows);
        sorted.sort(byDate);
        quoteRows.clear();
        quoteRows.addAll(sorted);
    }
}
