package kd.scm.quo.formplugin.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;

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
    }
}
