/*
 * Exercises the quote list and two bill jobs, batch fill and export then import of entry rows,
 * against the records that Quotes loads. Each test opens a fresh scenario through Quotes.open or
 * Quotes.bill and drives it with step JSON. row renders one material entry row as tax rate id, tax
 * rate, price, tax price, amount and tax amount, so that a recalculation can be compared as a
 * single string.
 */
package kd.scm.quo.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

class QuoQuoteJobsTest {

    /**
     * Fields are joined by single spaces with none before the first; for example, entry 2001 of
     * bill 1001 reads "11 13 10 11.3 1000 1130" once its amounts are computed.
     */
    private static String row(FormView v, int i) {
        DynamicObject r = v.getModel().getEntryEntity("materialentry").get(i);
        StringBuilder b = new StringBuilder();
        for (String f : new String[] {"taxrateid_id", "taxrate", "price", "taxprice", "amount", "taxamount"}) {
            b.append(b.length() == 0 ? "" : " ").append(FormView.text(r.get(f)));
        }
        return b.toString();
    }

    @Test
    void listShowsTheEffectiveQuotesWithinTheListFilters() {
        List<String> all = new ArrayList<>();
        for (DynamicObject r : Quotes.open("{'form':'quo_quote','list':true}").view().getListRows()) {
            all.add(r.getString("billno"));
        }
        // The store also holds Q3 and Q4, and Q4 belongs to partner 5002, yet only Q1 and Q2 are
        // listed for user 71.
        assertEquals("[Q1, Q2]", all.toString());
        // A list filter on inquiryno INQ-1 narrows the rows to Q1, even though Q4 carries the same
        // inquiry number.
        HostExample h = Quotes.open("{'form':'quo_quote','list':true,'filters':[['inquiryno','=','INQ-1']]}");
        assertEquals(1, h.view().getListRows().size());
        assertEquals("Q1", h.view().getListRows().get(0).getString("billno"));
    }

    @Test
    void batchFillCopiesTheSelectedQuoteAfterTheConfirmAndRecalculates() {
        HostExample h = Quotes.bill(1001);
        // Row 0 is the source. Batch fill asks for confirmation first, and answering No leaves row
        // 1 unchanged, with its amounts still 0.
        h.step("{\"select\": [0], \"grid\": \"materialentry\"}");
        assertTrue(h.step("{\"click\": \"bar_batchfill\"}").contains("confirm batchFillQuoteRow"));
        h.step("{\"confirm\": \"No\"}");
        assertEquals("11 13 9 10.17 0 0", row(h.view(), 1));
        // After Yes, row 1 takes row 0's price 10 and tax price 11.3, and its amounts are
        // recalculated from its quantity 50: 50 x 10 = 500 and 50 x 11.3 = 565.
        h.step("{\"click\": \"bar_batchfill\"}");
        h.step("{\"confirm\": \"Yes\"}");
        FormView v = h.view();
        assertEquals("11 13 10 11.3 500 565", row(v, 1));
        // Row 3 is the superseded turn-1 row and is not overwritten: 20 x 21 = 420, and 20 x
        // 22.26004 rounds to 445.2.
        assertEquals("12 6 21 22.26004 420 445.2", row(v, 3));
        // 1130 + 565 + 424 x 7.1 + 445.2 (the superseded row too)
        assertEquals(0, v.getModel().getDataEntity().getBigDecimal("sumtaxamount").compareTo(new java.math.BigDecimal("5150.60")));
        // The selection on row 0 is still in place after the fill.
        assertArrayEquals(new int[] {0}, ((EntryGrid) v.getControl("materialentry")).getSelectRows());
    }

    @Test
    void exportThenImportOfOneChangedPriceAndTaxRate() throws Exception {
        HostExample h = Quotes.bill(1001);
        h.step("{\"click\": \"bar_exportentry\"}");
        String path = Quotes.exported(h);
        String[] cells = Quotes.cells(path);
        assertEquals("单价${price}|*含税单价${taxprice}|税率${taxrateid}|报价币别${quotecurr}|交货日期${deliverdate}|赠品${ispresent}|备注${note}"
            + "|*(勿改勿删)报价单分录ID${entryid}|规格型号${materialmodel}", cells[0]);
        assertEquals("10.0|11.3|13|CNY|2024-07-01|否|n1|2001|1.2mm", cells[1]);
        // Sheet row 4 is the superseded entry 2004. Its empty delivery date, note and model cells
        // come back as empty fields.
        assertEquals("21.0|22.26|6|CNY||否||2004|", cells[4]);
        HostExample other = Quotes.bill(1002);
        other.step("{\"click\": \"bar_exportentry\"}");
        assertTrue(Quotes.cells(Quotes.exported(other))[0].startsWith("*单价${price}|含税单价${taxprice}|税率${taxrateid}|"));

        // Sheet row 2 is entry 2002, and its tax price is set to 12.72 and its tax rate to 6 in
        // two chained copies of the file.
        String changed = Quotes.change(Quotes.change(path, 2, "taxprice", "12.72"), 2, "taxrateid", "6");
        String shown = h.step("{\"upload\": \"" + changed + "\", \"control\": \"tbmain\"}");
        // Of the four data lines, three match, and sheet row 5, the superseded entry 2004, counts
        // as unmatched.
        assertTrue(shown.contains("成功3行，失败1行") && shown.contains("第5行：没有匹配的分录行"), shown);
        FormView v = h.view();
        // Row 0 is imported unchanged, and its amounts are now computed: 100 x 10 = 1000 and 100 x
        // 11.3 = 1130.
        assertEquals("11 13 10 11.3 1000 1130", row(v, 0));
        // With rate 6 (tax rate id 12), the price becomes 12.72 / 1.06 = 12, giving 50 x 12 = 600
        // and 50 x 12.72 = 636.
        assertEquals("12 6 12 12.72 600 636", row(v, 1));
        assertEquals("12 6 21 22.26004 420 445.2", row(v, 3));
    }
}
