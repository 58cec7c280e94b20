package kd.scm.quo.formplugin.bidbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;

/**
 * Opens quo_bidbill_attach under quo_bidbill for bill 1020 as a user of partner 500. The bill
 * lists suppliers 30, 21 and 20, and only 21 and 20 appear in the form. Submitting writes the
 * uploaded files and remark onto the stored bill row. Withdrawing clears that row and deletes its
 * stored files, and a bill in any bid status other than the accepted ones refuses both buttons.
 */
class QuoBidBillAttachPluginTest {

    /**
     * status becomes the bill's bidstatus; ownFiles is appended to supplier 21's row and must be
     * empty or begin with a comma.
     */
    private static HostExample open(String status, String ownFiles) {
        return BidBills.open("{'id':1020,'billstatus':'C','bidstatus':'" + status + "','supquoentry':[{'entrysupplier':30,"
            + "'attachment':[801]},{'entrysupplier':21,'supremark':'sent'" + ownFiles + "},{'entrysupplier':20}]}",
            "'bizPartner':500,", "{'form':'quo_bidbill_attach','params':{'bidBillId':1020},'parentForm':'quo_bidbill'}");
    }

    private static DynamicObject row(int i) {
        // Indexes follow the stored supquoentry order: 0 is supplier 30, 1 is supplier 21, 2 is
        // supplier 20.
        return BidBills.stored(1020).getDynamicObjectCollection("supquoentry").get(i);
    }

    @Test
    void submitSavesUploadedFilesOntoTheBill() {
        HostExample h = open("C", ",'attachment':[800]");
        String shown = h.step("{\"print\":[\"entry:entryentity:supplier,filename\",\"enable:attachment#0\","
            + "\"enable:attachment#1\",\"enable:btnok\"]}");
        // Form row 0 is supplier 21, with its existing file and attachment disabled; form row 1 is
        // supplier 20.
        assertTrue(shown.endsWith("entryentity[0] {supplier=21, filename=old.pdf;}\n  entryentity[1] {supplier=20, "
            + "filename=}\n  enable:attachment#0 = false\n  enable:attachment#1 = true\n  enable:btnok = true\n"), shown);
        h.step("{\"upload\":\"a.pdf\",\"control\":\"attachment\",\"row\":1}");
        h.step("{\"upload\":\"b.doc\",\"control\":\"attachment\",\"row\":1}");
        // filename joins the uploaded names, each followed by a semicolon.
        assertEquals("a.pdf;b.doc;", h.view().getModel().getValue("filename", 1));
        h.step("{\"setValue\":\"remark\",\"value\":\"quote note\",\"row\":1}");
        String done = h.step("{\"click\":\"btnok\"}");
        assertTrue(done.contains("returned from quo_bidbill: submit") && done.contains("closed quo_bidbill_attach"), done);
        assertEquals("quote note", row(2).getString("supremark"));
        DynamicObjectCollection files = row(2).getDynamicObjectCollection("attachment");
        // Form row 1 is stored as bill row 2, and supplier 30's file on row 0 is left untouched.
        assertEquals("a.pdf b.doc", files.get(0).getString("fbasedataid.name") + " " + files.get(1).getString("fbasedataid.name"));
        assertEquals("his.pdf", row(0).getDynamicObjectCollection("attachment").get(0).getString("fbasedataid.name"));
    }

    @Test
    void withdrawDeletesStoredFilesAndNeedsASubmission() {
        // Bid status H accepts withdrawal: supplier 21's files and remark are cleared and
        // attachment 800 is removed from Store.
        HostExample h = open("H", ",'attachment':[800]");
        String done = h.step("{\"click\":\"btcancel\"}");
        assertTrue(done.contains("returned from quo_bidbill: btcancel") && done.contains("closed quo_bidbill_attach"), done);
        assertTrue(row(1).getDynamicObjectCollection("attachment").isEmpty());
        assertEquals("", row(1).getString("supremark"));
        assertNull(Store.find("bd_attachment", 800L));
        assertEquals(1, row(0).getDynamicObjectCollection("attachment").size());

        h = open("C", "");
        // With no files submitted, withdrawing is refused, and submitting without an upload is
        // refused as well.
        assertTrue(h.step("{\"click\":\"btcancel\"}").contains("error: 提交附件成功后才允许撤回。"));
        assertTrue(h.step("{\"click\":\"btnok\"}").contains("error: 请上传附件后再提交。"));
        assertFalse(h.view().isClosed());
        h.step("{\"upload\":\"a.pdf\",\"control\":\"attachment\",\"row\":0}");
        // Setting an empty attachment collection clears the file name to null.
        h.view().getModel().setValue("attachment", new DynamicObjectCollection(
            h.view().getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("attachment")
                .getDynamicObjectType(), null), 0);
        assertNull(h.view().getModel().getValue("filename", 0));
    }

    @Test
    void onlyBiddingOrEvaluatingBillsTakeFiles() {
        // Bid status E refuses the action and leaves the stored files in place.
        HostExample h = open("E", ",'attachment':[800]");
        String refused = h.step("{\"click\":\"btcancel\"}");
        assertTrue(refused.contains("tip: 竞价发布单不是竞价中或评标中无法进行附件提交或撤销操作。")
            && refused.contains("operation btcancel cancelled"), refused);
        assertFalse(h.view().isClosed());
        assertEquals(1, row(1).getDynamicObjectCollection("attachment").size());
    }
}
