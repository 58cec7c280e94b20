package kd.scm.quo.formplugin.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;

/** The core bill behaviour shared by the inquiry and the bid bill, on the inquiry. */
class QuoCoreEditPluginTest {

    @Test
    void openingNeedsTheQueryPermissionUnlessFromWorkflow() {
        HostExample h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1004}", 8, 50);
        assertTrue(h.view().isClosed());
        assertTrue(h.output().endsWith("not opened quo_inquiry: 您没有询价单单据的查询权限。\n"), h.output());

        FormView v = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1004, \"params\": {\"SOURCE\": \"WF\"}}", 8, 50).view();
        assertFalse(v.isClosed());
        assertEquals("ctab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
    }

    @Test
    void anEditedRowBecomesTheCurrentRow() {
        FormView v = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1002}").view();
        assertEquals(0, v.getModel().getEntryCurrentRowIndex("materialentry"));
        v.getModel().setValue("qty", 9, 1);
        assertEquals(1, v.getModel().getEntryCurrentRowIndex("materialentry"));
    }
}
