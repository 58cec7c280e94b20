/*
 * Drives the quo_bidbill list view for business partner 500 and checks which bills it lists and in
 * what order. It also checks the status changes that listing writes back to stored bills. The
 * bidhall and enroll operations are then run on the selected rows, including the list refresh
 * after the enrolment child closes.
 */
package kd.scm.quo.formplugin.bidbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

class QuoBidBillListPluginTest {
    /**
     * The 'list' flag opens the form as a list view instead of an edit form.
     */
    private static final String LIST = "{'form':'quo_bidbill','list':true}";

    /**
     * Collects the id of each list row in the order the view shows them.
     */
    private static List<Object> rows(HostExample h) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : h.view().getListRows()) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    @Test
    void listsVisibleBillsSweepsDeadlinesAndOpensHall() {
        HostExample h = BidBills.open(BidBills.BILLS, "'bizPartner':500,", LIST);
        // Ids come back in descending order. Bills 1003 and 1004 are not listed for this partner.
        assertEquals(java.util.Arrays.asList(1008L, 1007L, 1006L, 1005L, 1002L, 1001L), rows(h));
        // Opening the list alone changed the stored statuses: 1006 now reads B and 1007 reads A.
        assertEquals("B", BidBills.stored(1006).getString("bidstatus"));
        assertEquals("A", BidBills.stored(1007).getString("bidstatus"));
        h.step("{\"select\":[1008]}");
        assertTrue(h.step("{\"op\":\"bidhall\"}").contains("form shown: quo_bidhallbyentry {bidBillId=1008}"));
        h.step("{\"select\":[1001,1002]}");
        // Two selected rows are refused with the one-row-only message before any hall opens.
        assertTrue(h.step("{\"op\":\"bidhall\"}").contains("message: 有且只能选择一行分录操作。"));
        h.step("{\"select\":[1002]}");
        // Bill 1002 gets the not-started message and no form is shown.
        String refused = h.step("{\"op\":\"bidhall\"}");
        assertTrue(refused.contains("message: 竞价尚未开始") && !refused.contains("form shown"), refused);
    }

    @Test
    void withoutEnabledSupplierOnlyBillsListingOneShow() {
        // Bill 1009 only lists supplier 21 and is prepended so that it takes part in the listing.
        String disabled = "{'id':1009,'billstatus':'C','biztype':'1','bidstatus':'C','supquoentry':[{'entrysupplier':21}]},";
        HostExample h = BidBills.open(disabled + BidBills.BILLS, "'bizPartner':500,", LIST);
        // Disabling the first stored supplier and refreshing shrinks the list to 1009, 1008, 1005
        // and 1002.
        Store.table("bd_supplier").get(0).set("enable", "0");
        h.view().invokeOperation("refresh");
        assertEquals(java.util.Arrays.asList(1009L, 1008L, 1005L, 1002L), rows(h));
    }

    @Test
    void enrollChecksThenOpensEnrolmentAndRefreshesOnClose() {
        HostExample h = BidBills.open(BidBills.BILLS, "'bizPartner':500,", LIST);
        h.step("{\"select\":[1005]}");
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("error: 项目已终止，不允许报名。"));
        h.step("{\"select\":[1006]}");
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("error: 报名时间已过。"));
        h.step("{\"select\":[1002]}");
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("message: 您已报名，无需再次报名。"));
        h.step("{\"select\":[1008]}");
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("message: 您已报名，无需再次报名。"));
        h.step("{\"select\":[1007]}");
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("form shown: quo_bidenroll {bidBillId=1007, bidName=open}"));
        // Bill 1004 becomes confirmed while the enrolment child is open. Closing the child
        // refreshes the list, which then picks it up.
        BidBills.stored(1004).set("billstatus", "C");
        h.step("{\"child\":true,\"close\":true}");
        assertTrue(rows(h).contains(1004L));
    }
}
