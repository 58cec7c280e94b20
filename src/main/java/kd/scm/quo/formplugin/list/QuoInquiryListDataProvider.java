/*
 * Loads a page of inquiry list rows, then runs one extra query for the current user's shown
 * supplier rows of just those inquiries. The chosen supplier row's status and turn are copied into
 * each list row. An empty page, or a user with no supplier, is returned untouched.
 */
package kd.scm.quo.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;

/**
 * Rows of the inquiry list with the per-supplier columns filled from the current user's supplier row
 * that is shown (canshow): supplierprostatus from supplierbizstatus (a blank or waiting one as the inquiry view
 * computes it from the row's deadline), supplierstatus from supentrystatus, turns from entrycount. Rows without
 * such a supplier row keep the head values.
 */
public class QuoInquiryListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (rows.isEmpty() || suppliers.isEmpty()) {
            return rows;
        }
        // Only the ids on this page are queried, so the extra query grows with the page size, not
        // with the whole list.
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.get("id"));
        }
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("entryentity.supplier", "in", suppliers))
            .and(new QFilter("entryentity.canshow", "=", Boolean.TRUE));
        // The query joins the entry, so one inquiry can return several rows, one per matching
        // supplier row.
        DynamicObjectCollection supRows = QueryServiceHelper.query(getEntityId(),
            "id,entryentity.supplierbizstatus supplierbizstatus,entryentity.supentrystatus supentrystatus,"
                + "entryentity.entrycount entrycount,entryentity.deadline deadline", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            // With several of the user's suppliers on the bill, the row of the latest turn is shown.
            DynamicObject shown = null;
            for (DynamicObject supRow : supRows) {
                // On equal entrycount the first row found is kept. Rows with entrycount 1 and 2
                // show 2.
                if (row.getLong("id") == supRow.getLong("id")
                    && (shown == null || supRow.getInt("entrycount") > shown.getInt("entrycount"))) {
                    shown = supRow;
                }
            }
            if (shown != null) {
                // This call must come before the copy below, because it rewrites supplierbizstatus
                // on the fetched row in place and the list reads the rewritten value.
                InquirySupParticipateUtils.setSupProStatus(shown, shown.getDate("deadline"), "supplierbizstatus",
                    shown.getString("supplierbizstatus"));
                row.set("supplierprostatus", shown.get("supplierbizstatus"));
                row.set("supplierstatus", shown.get("supentrystatus"));
                row.set("turns", shown.get("entrycount"));
            }
        }
        return rows;
    }
}
