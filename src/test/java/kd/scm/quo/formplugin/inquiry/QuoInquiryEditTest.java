package kd.scm.quo.formplugin.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.form.FormView;

class QuoInquiryEditTest {

    @Test
    void viewKeepsTheUsersSupplierRowsInTurnOrderAndTheirTurn() {
        HostExample h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1002}");
        String shown = h.step("{\"print\": [\"turns\", \"supplierprostatus\", \"entry:entryentity:seq,supplier,entryturns,"
            + "supentrystatus,supplierbizstatus\", \"label:attachmentpanel\"]}");
        assertTrue(shown.contains("turns = 2\n  supplierprostatus = A\n"
            + "  entryentity[0] {seq=1, supplier=20, entryturns=1, supentrystatus=A, supplierbizstatus=B}\n"
            + "  entryentity[1] {seq=2, supplier=20, entryturns=2, supentrystatus=Z, supplierbizstatus=A}\n"
            + "  attachmentpanel: [图纸.pdf, 二轮说明.pdf]\n"), shown);
        assertTrue(h.output().contains("row style materialentry [1] fore #000000 back #FFF8E1"));
        FormView v = h.view();
        assertTrue(v.isVisible("latestpricingnotes"));
        assertTrue(v.isEnabled("bar_unquote"));

        // INQ-7: supplier 21 quoted in turn 1
        v = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1007}").view();
        assertFalse(v.isEnabled("bar_unquote"));
        assertFalse(v.isVisible("latestpricingnotes"));
        assertEquals("1", v.getModel().getValue("turns"));
    }
}
