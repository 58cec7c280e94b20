package kd.scm.quo.formplugin.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.Store;
import net.sf.json.JSONObject;

class QuoInquiryListTest {

    @Test
    void listShowsAuditedOpenOrInvitingInquiriesWithTheUsersSupplierColumns() {
        HostExample h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"list\": true}");
        FormView list = h.view();
        // user 7's partner has suppliers 20 and 21; INQ-3 invites only another's, INQ-5 is not audited
        assertEquals(Arrays.asList("INQ-7", "INQ-6", "INQ-4", "INQ-2", "INQ-1"), InquiryHost.billNos(list));
        DynamicObjectCollection rows = list.getListRows();
        assertEquals("2", rows.get(3).getString("turns"));
        assertEquals("A", rows.get(3).getString("supplierprostatus"));
        assertEquals("A", rows.get(0).getString("supplierstatus"));
        assertEquals("B", rows.get(0).getString("supplierprostatus"));

        list.showBill(1002L);
        FormView bill = list.getChildren().get(0);
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertTrue(h.output().contains("form shown: quo_inquiry pk 1002 VIEW"));

        // INQ-8: supplier 20 quoted turn 1, 21 waits in turn 2; the list row and the bill show the latest turn
        Store.add("quo_inquiry", Store.fromJson("quo_inquiry", JSONObject.fromObject("{'id': 1008, 'billno': 'INQ-8', 'org': 1,"
            + "'billstatus': 'C', 'bizstatus': 'A', 'supscope': '2', 'enddate': '2024-07-01 00:00:00', 'entryentity': ["
            + "{'supplier': 20, 'canshow': true, 'entryturns': 1, 'entrycount': '1', 'supentrystatus': 'A', 'supplierbizstatus': 'B'},"
            + "{'supplier': 21, 'canshow': true, 'entryturns': 2, 'entrycount': '2', 'supentrystatus': 'Y', 'supplierbizstatus': 'A'}]}")));
        list.invokeOperation("refresh");
        DynamicObject row = list.getListRows().get(0);
        assertEquals("INQ-8 2 A Y", String.join(" ", row.getString("billno"), row.getString("turns"),
            row.getString("supplierprostatus"), row.getString("supplierstatus")));
        list.showBill(1008L);
        assertEquals("2", list.getChildren().get(1).getModel().getValue("turns"));
    }
}
