/*
 * Checks where the quote plugins refuse an action: unaudit from the list and from the bill while a
 * selected quote holds a superseded entry row, opening bills 1003 and 1004, submit on such a bill,
 * and importing cells that fail validation. Each test builds a scenario with Quotes and inspects
 * the text that each step returned. A refusal shows as a tip followed by a line saying the click
 * or operation was cancelled, and edits made before a refused or completed action are expected to
 * be gone afterwards.
 */
package kd.scm.quo.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;

class QuoQuoteRefusalTest {
    /**
     * The tip shown when unaudit is refused; the tests match it together with the cancel line that
     * follows it.
     */
    private static final String NOT_LATEST = "tip: 非本次最新报价，不允许反审核。";

    /**
     * Reads the note of entry row 0, which is n1 as loaded for bill 1001.
     */
    private static String note(HostExample h) {
        return String.valueOf(h.view().getModel().getValue("note", 0));
    }

    @Test
    void unauditIsRefusedWhileASelectedQuoteHoldsASupersededRow() {
        HostExample list = Quotes.open("{'form':'quo_quote','list':true}");
        list.step("{\"select\": [1001, 1002]}");
        // Selecting 1001, which holds the superseded row 2004, together with 1002 cancels the
        // whole unaudit, while 1002 alone or an empty selection is let through.
        assertTrue(list.step("{\"click\": \"tblunaudit\"}").contains(NOT_LATEST + "\n  click tblunaudit cancelled"));
        list.step("{\"select\": [1002]}");
        assertFalse(list.step("{\"click\": \"tblunaudit\"}").contains("cancelled"));
        list.step("{\"select\": []}");
        assertFalse(list.step("{\"click\": \"tblunaudit\"}").contains("cancelled"));

        HostExample bill = Quotes.bill(1001);
        bill.step("{\"setValue\": \"note\", \"value\": \"edited\", \"row\": 0}");
        // After the refused unaudit the note reads n1 again, not the edited value.
        assertTrue(bill.step("{\"click\": \"bar_unaudit\"}").contains(NOT_LATEST + "\n  click bar_unaudit cancelled"));
        assertEquals("n1", note(bill));
        assertFalse(Quotes.bill(1002).step("{\"click\": \"bar_unaudit\"}").contains("cancelled"));
    }

    @Test
    void openAndSubmitGuards() {
        // Bill 1003, with bizstatus A, and bill 1004 of partner 5002 are both refused at open with
        // the same message.
        for (long pk : new long[] {1003, 1004}) {
            assertTrue(Quotes.bill(pk).output().contains("not opened quo_quote: 询价单未开标，不能查看当前报价单。"));
        }
        // A quo_quote opened without a pk is not closed.
        assertFalse(Quotes.open("{'form':'quo_quote'}").view().isClosed());

        HostExample h = Quotes.bill(1001);
        // The contact F7 lists only user 71, the one bos_user record with bizpartner 5001.
        assertEquals(Arrays.asList((Object) 71L), h.view().f7("contacter"));
        h.step("{\"setValue\": \"note\", \"value\": \"edited\", \"row\": 0}");
        // Submit is cancelled because of the superseded row 2004, and the edit does not survive
        // it.
        assertTrue(h.step("{\"click\": \"bar_submit\"}").contains("tip: 当前报价单物料明细分录存在异常状态，请检查是否已经有新的报价信息。\n"
            + "  operation submit cancelled"));
        assertEquals("n1", note(h));
        h.step("{\"setValue\": \"note\", \"value\": \"edited\", \"row\": 0}");
        // Audit and delete also leave the note at n1, and after delete the model reports no
        // unsaved change.
        h.step("{\"click\": \"bar_audit\"}");
        assertEquals("n1", note(h));
        h.step("{\"setValue\": \"note\", \"value\": \"edited\", \"row\": 0}");
        h.step("{\"click\": \"bar_del\"}");
        assertFalse(((AbstractFormDataModel) h.view().getModel()).getDataChanged());
        // Bill 1002 has no superseded row, so its submit is not cancelled.
        assertFalse(Quotes.bill(1002).step("{\"click\": \"bar_submit\"}").contains("cancelled"));
    }

    @Test
    void importChecksEachCell() throws Exception {
        String[] keys = {"entryid", "taxprice", "taxrateid", "quotecurr", "deliverdate", "ispresent"};
        // Sheet rows 2 to 5 carry entries 2001, 2002, 2003 and 2003 again, and only the last line
        // passes. Row 2 has a negative tax price, rate 7 (absent from bd_taxrate), HKD (not
        // enabled), month 13 and Y. Row 3 has five decimals and rate 9, whose record has expired
        // before the scenario clock. Row 4 has a non-numeric price and no tax rate cell.
        String file = Quotes.workbook(keys,
            new String[] {"2001", "-1", "7", "HKD", "2024-13-01", "Y"},
            new String[] {"2002", "1.23456", "9", "USD", "2024/08/01", "是"},
            new String[] {"2003", "abc", null, "CNY", "2024-08-01", "否"},
            new String[] {"2003", "8", "6", "USD", "2024.08.02", "是"});
        HostExample h = Quotes.bill(1001);
        String shown = h.step("{\"upload\": \"" + file + "\", \"control\": \"tbmain\"}");
        assertTrue(shown.contains("引入完成：成功1行，失败3行。 / 第2行：属性“含税单价”不能为负数。\n属性“税率”系统中没有值为“7”的基础资料。\n"
            + "属性“报价币别”系统中没有值为“HKD”的基础资料。\n属性“交货日期”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd。\n"
            + "属性“赠品”是布尔类型，只能输入是或者否。\n"
            + "第3行：属性“含税单价”不能超过4位小数。\n属性“税率”系统中没有值为“9”的基础资料。\n"
            + "第4行：属性“含税单价”数据格式不符合小数格式。\n属性“税率”必录，不能为空。\n"), shown);
        // Row 1 keeps 10.17 because its failed line changed nothing, while row 2 takes 8 from the
        // last line, the repeated entry 2003 that succeeded.
        assertEquals("[10.17, 8]", FormView.text(Arrays.asList(h.view().getModel().getValue("taxprice", 1),
            h.view().getModel().getValue("taxprice", 2))));
        // A date written with dots is accepted and stored, even though the error text names only
        // yyyy-MM-dd.
        assertEquals("2024-08-02", new java.text.SimpleDateFormat("yyyy-MM-dd").format(h.view().getModel().getValue("deliverdate", 2)));

        // With openladder set to 1, the same file is refused as a whole, with a single tip at the
        // end of the output.
        h.step("{\"setValue\": \"openladder\", \"value\": \"1\"}");
        assertTrue(h.step("{\"upload\": \"" + file + "\", \"control\": \"tbmain\"}")
            .endsWith("tip: 当前报价单启用阶梯价，不允许引入报价信息。\n"));
    }
}
