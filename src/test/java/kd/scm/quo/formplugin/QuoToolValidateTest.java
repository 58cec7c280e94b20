/*
 * Calls QuoToolValidate.validateQuoteInfo directly on detail rows built from the quo_quotetool
 * metadata, with a BillModel that holds only supcurrtype1. The result is one header followed by
 * one newline-ended line per faulty row, and rows without faults add nothing.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.bill.BillModel;

// Quote row validation of the quote tool, on rows of its detail_entryentity built from its metadata.
class QuoToolValidateTest {
    private final MainEntityType tool = EntityMetadataCache.getDataEntityType("quo_quotetool");

    private BillModel model(String supcurrtype) {
        // The no-op listener is enough, because the model is used only to carry supcurrtype1.
        BillModel model = new BillModel(tool, e -> { });
        model.setValue("supcurrtype1", supcurrtype);
        return model;
    }

    private DynamicObjectCollection rows() {
        return new DynamicObject(tool).getDynamicObjectCollection("detail_entryentity");
    }

    private static void row(DynamicObjectCollection rows, String taxtype, String price, String taxprice,
        String quoteqty, Long quotecurr) {
        DynamicObject row = rows.addNew();
        row.set("taxtype", taxtype);
        row.set("price", price == null ? null : new BigDecimal(price));
        row.set("taxprice", taxprice == null ? null : new BigDecimal(taxprice));
        row.set("quoteqty", quoteqty == null ? null : new BigDecimal(quoteqty));
        row.set("quotecurr", quotecurr);
    }

    @Test
    void eachFaultyRowGetsOneLine() {
        DynamicObjectCollection rows = rows();
        // taxtype 1 requires a tax price, taxtype 2 a net price (zero counts as empty), and the
        // taxtype 3 row here lacks a quote quantity.
        row(rows, "1", "10", null, "5", 1L);
        row(rows, "2", "0", "11.3", "5", 1L);
        row(rows, "3", "10", "11.3", null, 1L);
        row(rows, "1", "10", "11.3", "5", 1L);
        assertEquals("我要报价页签：第1行含税单价为空\n第2行单价为空\n第3行报价数量为空\n",
            QuoToolValidate.validateQuoteInfo(rows, model("1"), "1"));

        DynamicObjectCollection noCurrency = rows();
        row(noCurrency, "1", "10", "11.3", "5", 1L);
        // With supcurrtype1 "2", a row without a quote currency gets the missing payment-currency
        // line.
        row(noCurrency, "1", "10", "11.3", "5", null);
        assertEquals("我要报价页签：第2行当前供应商付款币别没有定义，请与采购商联系，确定发票付款币别\n",
            QuoToolValidate.validateQuoteInfo(noCurrency, model("2"), "1"));
    }
}
