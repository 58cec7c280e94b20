/*
 * Opens quo_quotetool through HostExample on the records of the quotetool.json scenario and checks
 * loading, filtering, tab switching and the quote operation. scenario reads the file, drops its
 * steps and sets the inquiryBillNo open parameter. inquiry returns a live record inside that JSON,
 * so tests can edit a bill before open loads and opens it. model, detail, tree and child are
 * accessors that the export and batch-fill tests also use. quoteRefusals edits Store records and
 * moves TimeServiceHelper's clock to reach the deadline and modification checks.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.bos.servicehelper.TimeServiceHelper;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

// The quote tool (QuoToolBatchPlugin on quo_quotetool) on the records of the shipped scenario quotetool.json.
class QuoToolBatchPluginTest {

    /** The shipped scenario without its steps, opened with that bill (null: none). */
    static JSONObject scenario(String inquiryBillNo) {
        // The path is relative, so the tests must run from the directory that contains
        // stubs/example. A read failure is rethrown unchecked.
        try {
            JSONObject s = JSONObject.fromObject(new String(Files.readAllBytes(Paths.get("stubs/example/quotetool.json")),
                StandardCharsets.UTF_8));
            // Without its steps the scenario only opens the form; each test drives its own steps.
            s.remove("steps");
            s.getJSONObject("open").getJSONObject("params").put("inquiryBillNo", inquiryBillNo);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the record object held in the scenario itself, so edits made to it go into the
     * scenario that is loaded later. Returns null when no bill has that number.
     */
    static JSONObject inquiry(JSONObject s, String billNo) {
        for (Object r : s.getJSONObject("records").getJSONArray("quo_inquiry")) {
            if (billNo.equals(((JSONObject) r).getString("billno"))) {
                return (JSONObject) r;
            }
        }
        return null;
    }

    static HostExample open(JSONObject s) {
        HostExample h = new HostExample();
        h.load(s.toString());
        h.open();
        return h;
    }

    static IDataModel model(HostExample h) {
        return h.view().getModel();
    }

    static DynamicObjectCollection detail(HostExample h) {
        return model(h).getEntryEntity("detail_entryentity");
    }

    static String tree(HostExample h) {
        return h.view().getControl("treeviewap").toString();
    }

    private static IDataModel child(HostExample h) {
        // The newest child view is the last one in the list; this fails if no child form has been
        // opened.
        return h.view().getChildren().get(h.view().getChildren().size() - 1).getModel();
    }

    private static void price(HostExample h, int row, String taxprice) {
        model(h).setValue("taxprice", new BigDecimal(taxprice), row);
        // Sets the net price to taxprice / 1.13, rounded half-up to two places, matching the 13%
        // rate; for example, 113 gives 100.00.
        model(h).setValue("price", new BigDecimal(taxprice).divide(new BigDecimal("1.13"), 2, BigDecimal.ROUND_HALF_UP), row);
    }

    @Test
    void openWithBillAndQuoteIntoNewQuoteBill() {
        HostExample h = open(scenario("INQ-001"));
        assertEquals("INQ-001", model(h).getValue("billno1"));
        // The tree string lists the root "0", then one node per loaded bill, then the focused
        // node.
        assertEquals("[0 询价单号, 0/INQ-001 INQ-001] focus INQ-001", tree(h));
        String shown = h.step("{'print': ['entry:detail_entryentity:entryid,quoteqty,quotecurr,exrate,taxrateid,price',"
            + " 'entry:recentprice_entry:billno3', 'entry:quoteprice_entry:billno4']}");
        assertTrue(shown.endsWith("detail_entryentity[0] {entryid=1001, quoteqty=100, quotecurr=1, exrate=1, taxrateid=1, price=0}\n"
            + "  detail_entryentity[1] {entryid=1002, quoteqty=50, quotecurr=1, exrate=1, taxrateid=1, price=0}\n"
            + "  detail_entryentity[2] {entryid=1003, quoteqty=20, quotecurr=1, exrate=1, taxrateid=1, price=0}\n"
            + "  recentprice_entry[0] {billno3=PO-001}\n  quoteprice_entry[0] {billno4=INQ-002-1}\n"), shown);
        for (int i = 0; i < 3; i++) {
            price(h, i, "113");
        }
        shown = h.step("{'op': 'quote'}");
        assertTrue(shown.contains("form shown: quo_quote pk "), shown);
        IDataModel quote = child(h);
        assertEquals("INQ-001", quote.getValue("inquiryno"));
        assertEquals(20L, ((DynamicObject) quote.getValue("supplier")).getPkValue());
        assertEquals(3, quote.getEntryEntity("materialentry").size());
        // 113 tax-inclusive times row 0's quote quantity of 100 gives 11300.
        assertEquals(0, new BigDecimal("11300").compareTo((BigDecimal) quote.getValue("taxamount", 0)));
        // After the quote child form opens, tabap2 is back on tabpageap1.
        assertEquals("tabpageap1", h.view().getControl("tabap2").toString());
    }

    @Test
    void loadFiltersAndTabs() {
        JSONObject s = scenario(null);
        JSONArray inquiries = s.getJSONObject("records").getJSONArray("quo_inquiry");
        // Each pair names a field and a value that should keep a copy of INQ-001 out of the tree;
        // each copy gets id 900+i and bill number "X-<field>".
        String[][] excluded = {{"openladder", "1"}, {"billstatus", "B"}, {"org", "2"}, {"bizstatus", "C"}, {"turns", "2"},
            {"enddate", "2024-06-01 00:00:00"}};
        for (int i = 0; i < excluded.length; i++) {
            JSONObject bill = JSONObject.fromObject(inquiry(s, "INQ-001"));
            bill.put("id", 900 + i);
            bill.put("billno", "X-" + excluded[i][0]);
            bill.put(excluded[i][0], excluded[i][1]);
            // Each copy gets its own material entry id and no supplier entries.
            bill.put("materialentry", JSONArray.fromObject("[{'id': " + (9000 + i) + ", 'material': 11, 'qty': 1}]"));
            bill.put("entryentity", new JSONArray());
            inquiries.add(bill);
        }
        // Sets up INQ-002 with auto-fill off and its second material entry marked as re-inquired
        // in turn 1.
        inquiry(s, "INQ-002").put("isautofillprice", false);
        inquiry(s, "INQ-002").getJSONArray("materialentry").getJSONObject(1).put("newestturns", "1");
        HostExample h = open(s);
        // With no bill given, the tool opens empty and export is disabled.
        assertFalse(h.view().isEnabled("barexport"));
        assertTrue(detail(h).isEmpty());
        h.step("{'op': 'quoquery'}");
        h.step("{'child': true, 'click': 'bar_query'}");
        // None of the X- copies appears; only the three scenario bills pass the load filters.
        assertEquals("[0 询价单号, 0/INQ-001 INQ-001, 0/INQ-002 INQ-002, 0/INQ-003 INQ-003] focus INQ-001", tree(h));
        h.step("{'tab': 'tabpageap5', 'control': 'tabap2'}");
        // tabpageap5 keeps the bills not yet quoted in the current turn, and tabpageap6 keeps
        // those quoted but not yet closed.
        assertEquals("[0 询价单号（当前轮次未报价）, 0/INQ-001 INQ-001, 0/INQ-002 INQ-002] focus INQ-001", tree(h));
        h.step("{'tab': 'tabpageap6', 'control': 'tabap2'}");
        assertEquals("[0 询价单号（当前轮次已报价但未截止）, 0/INQ-003 INQ-003] focus INQ-003", tree(h));
        h.step("{'tab': 'tabpageap1', 'control': 'tabap2'}");

        // turn 2, auto-fill off: only the row not re-inquired in this turn is filled; last turn's tax price in latestprice
        h.step("{'treeNode': 'INQ-002'}");
        assertEquals(0, detail(h).get(0).getBigDecimal("taxprice").signum());
        // Row 1 is filled with 0.23, while row 0 stays at zero and shows 107.35 as its latest
        // price.
        assertEquals(0, new BigDecimal("0.23").compareTo(detail(h).get(1).getBigDecimal("taxprice")));
        assertEquals(0, new BigDecimal("107.35").compareTo(detail(h).get(0).getBigDecimal("latestprice")));
        h.step("{'rowClick': 'detail_entryentity', 'row': 1}");
        assertEquals(0, model(h).getEntryEntity("recentprice_entry").size());
        assertEquals("INQ-002-1", model(h).getEntryEntity("quoteprice_entry").get(0).getString("billno4"));
        // The billno hyperlink opens inquiry 110 read-only.
        assertTrue(h.step("{'hyperlink': 'billno', 'row': 0, 'grid': 'detail_entryentity'}")
            .contains("form shown: quo_inquiry pk 110 VIEW"));
        // Reload keeps the bill that was selected, and picking the root node "0" then clears the
        // header and the rows.
        h.step("{'op': 'reload'}");
        assertEquals("INQ-002", model(h).getValue("billno1"));
        h.step("{'treeNode': '0'}");
        assertNull(model(h).getValue("billno1"));
        assertTrue(detail(h).isEmpty());
        assertFalse(h.view().isEnabled("barexport"));

        h.step("{'op': 'quoquery'}");
        // A title filter plus a 12-month window leaves only INQ-001 and two recent-price rows.
        h.step("{'child': true, 'setValue': 'inquirytitle', 'value': '钢材'}");
        h.step("{'child': true, 'setValue': 'monthnum', 'value': '12'}");
        h.step("{'child': true, 'click': 'bar_query'}");
        assertEquals("[0 询价单号, 0/INQ-001 INQ-001] focus INQ-001", tree(h));
        assertEquals(2, model(h).getEntryEntity("recentprice_entry").size());

        // Opening straight onto an excluded bill only shows a "no data" tip.
        String shown = open(scenario("X-openladder")).output();
        assertTrue(shown.contains("tip: 未查到相关数据。"), shown);
        JSONObject noCurr = scenario("INQ-001");
        inquiry(noCurr, "INQ-001").remove("curr");
        // A bill without a settlement currency makes open itself throw.
        assertEquals("结算币不存在，无法报价。", assertThrows(KDBizException.class, () -> open(noCurr)).getMessage());
    }

    @Test
    void quoteRefusals() {
        HostExample h = open(scenario("INQ-001"));
        // A zero exchange rate on row 1 stops the quote operation before any other check.
        model(h).setValue("exrate", BigDecimal.ZERO, 0);
        String shown = h.step("{'op': 'quote'}");
        assertTrue(shown.contains("tip: 第1行汇率为空，请与采购商联系维护汇率关系。") && shown.contains("operation quote cancelled"), shown);
        model(h).setValue("exrate", BigDecimal.ONE, 0);

        assertTrue(h.step("{'op': 'quote'}").contains("message: 请至少对一个商品进行有效报价。"));
        price(h, 0, "113");
        // supcurrtype1 "2" makes a quote currency mandatory on every priced row.
        model(h).setValue("supcurrtype1", "2");
        model(h).setValue("quotecurr", null, 0);
        assertTrue(h.step("{'op': 'quote'}").contains("message: 第1行，请填写报价币别。"));
        model(h).setValue("quotecurr", 1L, 0);
        // A whole-bill inquiry needs every row priced; rows 2 and 3 are listed as missing.
        model(h).setValue("totalinquiry1", true);
        assertTrue(h.step("{'op': 'quote'}").contains("message: 询价单是整单询价，必须对全部商品进行报价。 / 我要报价页签：第2行含税单价为空\n第3行含税单价为空"));
        model(h).setValue("totalinquiry1", false);
        assertTrue(h.step("{'op': 'quote'}").contains("confirm quoconfirm (OKCancel): 我要报价页签数据存在为空，请确认是否继续？"));
        // Answering No leaves the quo_quote table at its one scenario record.
        h.step("{'confirm': 'No'}");
        assertTrue(Store.table("quo_quote").size() == 1);

        // One second past the bill's end date, confirming is refused as closed.
        TimeServiceHelper.setNow(new Date(Store.find("quo_inquiry", 100L).getDate("enddate").getTime() + 1000));
        h.step("{'op': 'quote'}");
        assertTrue(h.step("{'confirm': 'Yes'}").contains("error: 报价已截止，不能报价。"));
        TimeServiceHelper.setNow(new Date(Store.find("quo_inquiry", 100L).getDate("auditdate").getTime() + 1000));
        Store.find("quo_inquiry", 100L).set("auditdate", TimeServiceHelper.now());
        h.step("{'op': 'quote'}");
        assertTrue(h.step("{'confirm': 'Yes'}").contains("error: 该询价单已被修改，请重新刷新该询价单报价信息或重新打开报价助手。"));
        model(h).setValue("auditdate1", TimeServiceHelper.now());

        // a quote bill of this turn exists: it is refilled row by row and opened, no new one is pushed
        h.step("{'op': 'quote'}");
        h.step("{'confirm': 'Yes'}");
        price(h, 0, "120");
        h.step("{'op': 'quote'}");
        shown = h.step("{'confirm': 'Yes'}");
        assertTrue(shown.contains("form shown: quo_quote pk ") && shown.contains(" EDIT"), shown);
        // The first Yes pushed the second quo_quote record and the repeat reused it, so the count
        // stays at 2 and the reopened bill shows 120.
        assertEquals(2, Store.table("quo_quote").size());
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) child(h).getValue("taxprice", 0)));

        for (DynamicObject supplier : Store.table("bd_supplier")) {
            // Adding org 2 to every supplier's org entry makes the quote stop on the partnership
            // check.
            supplier.getDynamicObjectCollection("orgentry").addNew().set("org", 2L);
        }
        assertTrue(h.step("{'op': 'quote'}").contains("tip: 无当前询价方的合作权限，请联系询价方维护后再报价。"));
    }
}
