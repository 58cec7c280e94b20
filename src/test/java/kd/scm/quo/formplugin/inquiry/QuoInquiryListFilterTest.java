package kd.scm.quo.formplugin.inquiry;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The list's turn and supplier status filters, rebuilt on the current user's supplier rows. */
class QuoInquiryListFilterTest {

    private static List<String> rows(String field, Object value) {
        return InquiryHost.listRows(new QFilter(field, "=", value), 7, 50);
    }

    @Test
    void turns() {
        // turn 1: the user's first-turn rows, and bills without a row of the user's suppliers
        assertEquals(asList("INQ-7", "INQ-6", "INQ-4", "INQ-1"), rows("turns", "1"));
        assertEquals(asList("INQ-2"), rows("turns", "2"));
        // INQ-2 opened to all: supplier 22's rows do not put it in turn 1 while supplier 20 is in turn 2
        DynamicObject inq2 = BusinessDataServiceHelper.loadSingle(1002L, "quo_inquiry");
        inq2.set("supscope", "1");
        SaveServiceHelper.save(new DynamicObject[] {inq2});
        assertEquals(asList("INQ-7", "INQ-6", "INQ-4", "INQ-1"), InquiryHost.billNos(InquiryHost.list(new QFilter("turns", "=", "1"))));
        assertEquals(asList("INQ-2"), InquiryHost.listRows(new QFilter("turns", "in", asList("2", "3")), 7, 50));
        // inside an or: the turn condition is still taken out and rebuilt
        assertEquals(asList("INQ-2"), InquiryHost.listRows(new QFilter("billno", "like", "INQ-%").or("turns", "=", "2"), 7, 50));
    }

    @Test
    void supplierProStatus() {
        assertEquals(asList("INQ-2", "INQ-1"), rows("supplierprostatus", "A"));
        assertEquals(asList("INQ-6"), rows("supplierprostatus", "D"));
        assertEquals(asList("INQ-4"), rows("supplierprostatus", "C"));
        // a plain status counts only on the user's shown row (INQ-2's first-turn "B" row is not shown)
        assertEquals(asList("INQ-7"), rows("supplierprostatus", "B"));
    }

    @Test
    void blankSupplierProStatusShownAsTheViewComputesIt() {
        // INQ-9: partner 60's turn-2 row has no status before its deadline; INQ-6: partner 50's row none after it
        DynamicObject waiting = InquiryHost.list(new QFilter("supplierprostatus", "=", "A"), 9, 60).getListRows().get(0);
        assertEquals("INQ-9 A", waiting.getString("billno") + " " + waiting.getString("supplierprostatus"));
        DynamicObject out = InquiryHost.list(new QFilter("supplierprostatus", "=", "D"), 7, 50).getListRows().get(0);
        assertEquals("INQ-6 D", out.getString("billno") + " " + out.getString("supplierprostatus"));
    }

    @Test
    void supplierStatus() {
        assertEquals(asList("INQ-2", "INQ-1"), rows("supplierstatus", "Y"));
        assertEquals(asList("INQ-6"), rows("supplierstatus", "Z"));
        assertEquals(asList("INQ-7"), rows("supplierstatus", "A"));
    }

    @Test
    void droppedWithoutUserOrSupplier() {
        QFilter turn2 = new QFilter("turns", "=", "2");
        assertEquals(asList("INQ-7", "INQ-6", "INQ-4", "INQ-2", "INQ-1"), InquiryHost.listRows(turn2, 0, 50));
        // partner 52 has no supplier: only the inquiries open to all remain
        assertEquals(asList("INQ-7", "INQ-4", "INQ-1"), InquiryHost.listRows(turn2, 7, 52));
    }
}
