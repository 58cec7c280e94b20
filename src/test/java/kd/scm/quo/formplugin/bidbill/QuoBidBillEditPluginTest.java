/*
 * Drives the quo_bidbill edit form through HostExample steps and checks what a supplier sees and
 * may do on a bid bill. Each test builds a bill from the CONFIRMED template or the shared
 * BidBills.BILLS set and opens it by pk, mostly for business partner 500. It then sends print and
 * op steps and matches the text they return. The tests cover which supquoentry and quoentry rows
 * stay and how they are renumbered, masking of other winners' fields, enrolment checks against the
 * stored bill, and which forms bidhall and bidresult open.
 */
package kd.scm.quo.formplugin.bidbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.exception.KDBizException;

class QuoBidBillEditPluginTest {
    /**
     * The three %s slots are, in order: bidstatus, extra fields placed before entryentity (such as
     * 'open3':true,), and supplier 20's supentrywinstatus. The trailing comma lets the bill be
     * prepended to BidBills.BILLS.
     */
    private static final String CONFIRMED = "{'id':1010,'billno':'BB-10','billstatus':'C','biztype':'2','bidstatus':'%s','org':1,"
        + "'quotemode':'1',%s'entryentity':[{'winsupplier':30,'winamount':800},{'winsupplier':20,'winamount':300}],"
        + "'supquoentry':[{'entrysupplier':30,'supentrywinstatus':'B'},{'entrysupplier':20,'supentrywinstatus':'%s'},"
        + "{'entrysupplier':21}],'quoentry':[{'quotesupplier':30},{'quotesupplier':21},{'quotesupplier':30},"
        + "{'quotesupplier':20}]},";

    /**
     * Prepends the bill to the shared set, so the set's other bills stay loaded. pk chooses which
     * bill the form opens.
     */
    private static HostExample open(String bill, long pk, String partner) {
        return BidBills.open(bill + BidBills.BILLS, partner, "{'form':'quo_bidbill','pk':" + pk + "}");
    }

    /**
     * Opens bill 1010 for partner 500 with the given bid status, extra fields and win status for
     * supplier 20.
     */
    private static HostExample confirmed(String status, String open, String won) {
        return open(String.format(CONFIRMED, status, open, won), 1010, "'bizPartner':500,");
    }

    /**
     * The returned text holds the echoed step followed by what was printed, so callers match with
     * contains or split on " = ".
     */
    private static String print(HostExample h, String what) {
        return h.step("{\"print\":[\"" + what + "\"]}");
    }

    @Test
    void bindingKeepsOnlyOwnSupplierRowsRenumbered() {
        // With bidstatus F, supplier 30's rows are dropped and the rest renumbered. supquoentry
        // keeps 20 and 21 as seq 1 and 2. quoentry keeps the second and fourth rows (21, 20) as
        // seq 1 and 2.
        HostExample h = confirmed("F", "", "B");
        String shown = print(h, "entry:supquoentry:seq,entrysupplier") + print(h, "entry:quoentry:seq,quotesupplier")
            + print(h, "visible:bidresult") + print(h, "label:status_tabap");
        // The "> " after the last row shows that the listing ends there, so no third row slipped
        // through.
        assertTrue(shown.contains("supquoentry[0] {seq=1, entrysupplier=20}\n  supquoentry[1] {seq=2, entrysupplier=21}\n"
            + "> ") && shown.contains("quoentry[0] {seq=1, quotesupplier=21}\n  quoentry[1] {seq=2, quotesupplier=20}\n> ")
            && shown.contains("visible:bidresult = true") && shown.contains("status_tabap: ftab"), shown);
        assertTrue(h.step("{\"op\":\"bidresult\"}").contains("form shown: quo_bidresult pk 700 VIEW"));
        // Bid status C with win B, and E with win A, both leave bidresult hidden.
        assertEquals("false", print(confirmed("C", "", "B"), "visible:bidresult").split(" = ")[1].trim());
        assertEquals("false", print(confirmed("E", "", "A"), "visible:bidresult").split(" = ")[1].trim());
    }

    @Test
    void confirmedBillMasksOtherWinnersUnlessOpened() {
        String cols = "entry:entryentity:winsupplier,winamount";
        // At status E, winner row 0 (supplier 30) has both fields nulled, while supplier 20's own
        // row 1 shows. open3 reveals only the supplier, open4 only the amount, and status F
        // reveals both.
        assertTrue(print(confirmed("E", "", "B"), cols).contains("[0] {winsupplier=null, winamount=null}\n  entryentity[1] "
            + "{winsupplier=20, winamount=300}"));
        assertTrue(print(confirmed("E", "'open3':true,", "B"), cols).contains("[0] {winsupplier=30, winamount=null}"));
        assertTrue(print(confirmed("E", "'open4':true,", "B"), cols).contains("[0] {winsupplier=null, winamount=800}"));
        assertTrue(print(confirmed("F", "", "B"), cols).contains("[0] {winsupplier=30, winamount=800}"));
    }

    @Test
    void enrollReadsStoredStatusAndChildCloseFiltersAgain() {
        HostExample h = open("", 1007, "'bizPartner':500,");
        // The stored bill is changed after the form loaded, so the terminated-project error proves
        // that enroll reads the stored status, not the form's copy.
        BidBills.stored(1007).set("bidstatus", "G");
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("error: 项目已终止，不允许报名。"));
        assertTrue(open("", 1006, "'bizPartner':500,").step("{\"op\":\"enroll\"}").contains("error: 报名时间已过。"));
        assertTrue(open("", 1002, "'bizPartner':500,").step("{\"op\":\"enroll\"}").contains("message: 您已报名，无需再次报名。"));
        // registration skipped: the user's supplier counts as enrolled without an enrolment
        assertTrue(open("", 1008, "'bizPartner':500,").step("{\"op\":\"enroll\"}").contains("message: 您已报名，无需再次报名。"));
        // Clearing supplier 20's supenroll and setting enrolldate lets enroll get past the
        // already-enrolled check and open the quo_bidenroll child.
        h = open("", 1002, "'bizPartner':500,");
        BidBills.stored(1002).set("enrolldate", "2024-06-20");
        BidBills.stored(1002).getDynamicObjectCollection("supquoentry").get(0).set("supenroll", null);
        assertTrue(h.step("{\"op\":\"enroll\"}").contains("form shown: quo_bidenroll {bidBillId=1002, bidName=invited}"));
        // Closing the child reloads the rows and filters them again, leaving only supplier 20's
        // row.
        h.step("{\"child\":true,\"close\":true}");
        assertTrue(print(h, "entry:supquoentry:entrysupplier").endsWith("\n  supquoentry[0] {entrysupplier=20}\n"));
    }

    @Test
    void hallOpensByQuoteModeAndResultNeedsPartner() {
        assertTrue(open("", 1008, "'bizPartner':500,").step("{\"op\":\"bidhall\"}")
            .contains("form shown: quo_bidhallbyentry {bidBillId=1008}"));
        // A copy of the confirmed bill under id 1011 and number BB-11. bidresult reports that no
        // bid result bill exists for it.
        String bill = String.format(CONFIRMED, "E", "", "B").replace("'id':1010,", "'id':1011,").replace("BB-10", "BB-11");
        assertTrue(open(bill, 1011, "'bizPartner':500,").step("{\"op\":\"bidresult\"}").contains("error: 竞价定标单不存在。"));
        // No bizPartner is given, and the forced-business-partner setting is on, so bidresult
        // throws KDBizException asking the user to switch partner.
        HostExample h = BidBills.open(BidBills.BILLS, "'settings':{'enbleforceBizpartner':'true'},",
            "{'form':'quo_bidbill','pk':1001}");
        assertEquals("尊敬的用户，请您切换当前商务伙伴信息或联系管理员。",
            assertThrows(KDBizException.class, () -> h.step("{\"op\":\"bidresult\"}")).getMessage());
    }
}
