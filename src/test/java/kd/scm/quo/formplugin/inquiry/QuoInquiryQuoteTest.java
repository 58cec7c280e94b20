package kd.scm.quo.formplugin.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Quote, quick quote and decline, on the inquiry list and on the inquiry view. */
class QuoInquiryQuoteTest {

    private static final String LIST = "{\"form\": \"quo_inquiry\", \"list\": true}";

    private static String on(HostExample h, long pk, String... steps) {
        StringBuilder shown = new StringBuilder(h.step("{\"select\": [" + pk + "]}"));
        for (String s : steps) {
            shown.append(h.step(s));
        }
        return shown.toString();
    }

    private static DynamicObject newQuote(String inquiryNo) {
        return BusinessDataServiceHelper.loadSingle("quo_quote", "id,supplier,turns,bizstatus,materialentry.srcentryid",
            new QFilter[] {new QFilter("inquiryno", "=", inquiryNo)});
    }

    @Test
    void listQuickQuoteAndQuote() {
        HostExample h = InquiryHost.open(LIST);
        assertEquals("> {\"op\":\"quikquote\"}\n  operation quikquote cancelled\n", h.step("{\"op\": \"quikquote\"}"));
        assertTrue(on(h, 1004, "{\"op\": \"quikquote\"}").endsWith("tip: 询价单不在报价中，不能报价。\n  operation quikquote cancelled\n"));
        assertTrue(on(h, 1007, "{\"op\": \"quikquote\"}").endsWith("form shown: quo_quote pk 5001 EDIT {}\n  operation quikquote cancelled\n"));
        assertTrue(on(h, 1001, "{\"op\": \"quote\"}").contains("form shown: quo_quotetool {inquiryBillNo=INQ-1}"));

        String shown = on(h, 1002, "{\"op\": \"quote\"}", "{\"confirm\": \"Yes\"}");
        assertTrue(shown.contains("confirm confimquote (YesNo): 您选择的询价单包含成本结构或阶梯价报价，是否立即报价？"), shown);
        DynamicObject quote = newQuote("INQ-2");
        assertTrue(shown.contains("form shown: quo_quote pk " + quote.getPkValue() + " EDIT"), shown);
        assertEquals(20L, quote.getLong("supplier_id"));
        assertEquals("2", quote.getString("turns"));
        assertEquals(1, quote.getDynamicObjectCollection("materialentry").size());
        assertEquals("3", quote.getDynamicObjectCollection("materialentry").get(0).getString("srcentryid"));
    }

    @Test
    void listDecline() {
        HostExample h = InquiryHost.open(LIST);
        assertTrue(on(h, 1004, "{\"op\": \"unquote\"}").endsWith("error: 询价单不在报价中，不能报价。\n"));
        String shown = on(h, 1001, "{\"op\": \"unquote\"}", "{\"confirm\": \"Yes\"}");
        assertTrue(shown.contains("confirm confirmUnquote (OKCancel): 此操作代表不参与项目"), shown);
        assertTrue(shown.endsWith("success: 不报价成功。\n"), shown);
        int declined = 0;
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(1001L, "quo_inquiry").getDynamicObjectCollection("entryentity")) {
            declined += "F".equals(row.getString("supentrystatus")) ? 1 : 0;
        }
        assertEquals(2, declined);
    }

    @Test
    void currentTurnRowOverAllTheUsersSuppliers() {
        // INQ-9, partner 60: supplier 41's turn-1 row is past its deadline, supplier 40 waits in turn 2
        HostExample h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1009}", 9, 60);
        assertTrue(h.output().contains("row style materialentry [0] fore #000000 back #FFF8E1"), h.output());
        String shown = h.step("{\"op\": \"quote\"}") + h.step("{\"confirm\": \"Yes\"}");
        DynamicObject quote = newQuote("INQ-9");
        assertTrue(shown.contains("form shown: quo_quote pk " + quote.getPkValue() + " EDIT"), shown);
        assertEquals("40 2 1", quote.getLong("supplier_id") + " " + quote.getString("turns") + " "
            + quote.getDynamicObjectCollection("materialentry").size());

        h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1009}", 9, 60);
        shown = h.step("{\"op\": \"unquote\"}") + h.step("{\"confirm\": \"Yes\", \"print\": [\"entry:entryentity:supplier,supentrystatus,supplierbizstatus\"]}");
        assertTrue(shown.endsWith("success: 不报价成功。\n  entryentity[0] {supplier=41, supentrystatus=, supplierbizstatus=D}\n"
            + "  entryentity[1] {supplier=40, supentrystatus=F, supplierbizstatus=D}\n"), shown);
    }

    @Test
    void viewQuoteQuickQuoteAndDecline() {
        HostExample h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1001}");
        assertTrue(h.step("{\"op\": \"quote\"}").contains("form shown: quo_quotetool {inquiryBillNo=INQ-1}"));
        // the tool quoted for supplier 20; closing it reloads the bill
        DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(1001L, "quo_inquiry");
        DynamicObject row = inquiry.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier_id", 20L);
        row.set("entryturns", 1);
        row.set("supentrystatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {inquiry});
        h.step("{\"child\": true, \"close\": true}");
        assertTrue(h.step("{\"print\": [\"entry:entryentity:supplier,supentrystatus\"]}")
            .endsWith("entryentity[0] {supplier=20, supentrystatus=A}\n"));

        h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1002}");
        String shown = h.step("{\"op\": \"quote\"}") + h.step("{\"confirm\": \"Yes\"}");
        assertTrue(shown.contains("form shown: quo_quote pk " + newQuote("INQ-2").getPkValue() + " EDIT"), shown);
        assertTrue(h.step("{\"op\": \"quikquote\"}").endsWith("operation quikquote cancelled\n"));
        shown = h.step("{\"op\": \"unquote\"}") + h.step("{\"confirm\": \"Yes\", \"print\": [\"entry:entryentity:entryturns,supentrystatus\"]}");
        assertTrue(shown.endsWith("success: 不报价成功。\n  entryentity[0] {entryturns=1, supentrystatus=A}\n"
            + "  entryentity[1] {entryturns=2, supentrystatus=F}\n"), shown);
        assertEquals("C", newQuote("INQ-2").getString("bizstatus"));

        h = InquiryHost.open("{\"form\": \"quo_inquiry\", \"pk\": 1007}");
        assertTrue(h.step("{\"op\": \"unquote\"}").contains("error: 本轮已报价，不能不报价。\n"));
        assertEquals(1, Store.table("quo_quote").size());
    }
}
