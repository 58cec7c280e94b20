/*
 * Builds the quote filter used by both the quote list and the quote bill. It keeps the current
 * business partner's quotes and drops void ones, and it drops quotes of inquiries opened by hand
 * that are not yet opened.
 */
package kd.scm.quo.common;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * Quote filters shared by the quote list and the quote bill.
 */
public class QuoCommonUtil {

    /**
     * Quotes of the current business partner that are not void (bizstatus "C") and whose inquiry is
     * open to view: opentype "2" (opened by hand) only once bizstatus is "B" (opened). Names only
     * bizpartner, opentype and bizstatus, because QuoQuoteEdit also runs it in memory on those columns.
     */
    public static QFilter getEffectiveQuoteFilter() {
        // The isNull branches keep rows with an empty status, which a plain != test would drop in
        // a database query.
        QFilter notVoid = new QFilter("bizstatus", "!=", "C").or(QFilter.isNull("bizstatus"));
        QFilter opened = new QFilter("opentype", "!=", "2").or(QFilter.isNull("opentype"))
            .or(new QFilter("bizstatus", "=", "B"));
        return new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerIds()).and(notVoid).and(opened);
    }
}
