/*
 * Builds the by-entry bid hall scene used by the bidhallbyentry tests and reads back what they
 * save. hall sets the tax type, lays the caller's fields over BILL, then regenerates the four
 * fixture quote rows, merging ownQuote into supplier 20's two rows only. It loads the records with
 * the chosen business partner and opens quo_bidhallbyentry at NOW. Fixture rows are dated 10:02
 * and 10:05, so quotes(true) can pick out rows a commit made by matching the date to NOW.
 */
package kd.scm.quo.formplugin.bidhallbyentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Bid bill 1000 by entry (row 101: 100 x 100/113, row 102: 50 x 200/226, tax 13%, 30 minutes from 10:00, 1% steps)
 * opened at 10:10 in quo_bidhallbyentry; supplier 20 (partner 60) quoted both rows at 10:02, rival 21 (partner 61)
 * at 10:05, supplier 22 (partner 62) not yet.
 */
final class ByEntryFixture {
    /**
     * Serves both as the hall's clock and as the marker quotes(true) uses for rows saved during a
     * test.
     */
    static final String NOW = "2024-06-03 10:10:00";

    /**
     * quotemode 2 quotes per entry row. Supplier 21 is already signed in, while 20 and 22 are not.
     */
    private static final String BILL = "{\"id\": 1000, \"name\": \"钢材竞价\", \"org\": 1, \"curr\": 50, \"billstatus\": \"C\","
        + "\"bidstatus\": \"C\", \"quotemode\": \"2\", \"quotationtrend\": \"1\", \"opendate\": \"2024-06-03 10:00:00\","
        + "\"bidtime\": 30, \"lasttime\": 5, \"delaytime\": 3, \"maxdelaynumber\": 3, \"bidcount\": 3,"
        + "\"reducetype\": \"A\", \"reducepct\": 1, \"isfreequote\": true, \"open2\": true,"
        + "\"entryentity\": [{\"id\": 101, \"material\": 10, \"qty\": 100, \"taxrateid\": 30, \"taxrate\": 13, \"price\": 100,"
        + "\"taxprice\": 113}, {\"id\": 102, \"material\": 11, \"qty\": 50, \"taxrateid\": 30, \"taxrate\": 13, \"price\": 200,"
        + "\"taxprice\": 226}], \"supquoentry\": [{\"entrysupplier\": 20}, {\"entrysupplier\": 21, \"signin\": true},"
        + "{\"entrysupplier\": 22}]}";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ByEntryFixture() {
    }

    /** Opens the hall for the partner on the bill of that tax type with the given fields; own quotes get ownQuote's. */
    static HostExample hall(String taxType, String billFields, String ownQuote, long partner) {
        JSONObject bill = JSONObject.fromObject(BILL);
        // taxtype is set before putAll, so billFields can still override it.
        bill.put("taxtype", taxType);
        bill.putAll(JSONObject.fromObject(billFields));
        // quoentry is put after putAll, so any quoentry passed in billFields is replaced by these
        // four rows.
        JSONArray quotes = new JSONArray();
        quotes.add(quote(20, 101, "98", "110.74", "10:02", taxType, ownQuote));
        quotes.add(quote(20, 102, "195", "220.35", "10:02", taxType, ownQuote));
        quotes.add(quote(21, 101, "97", "109.61", "10:05", taxType, "{}"));
        quotes.add(quote(21, 102, "196", "221.48", "10:05", taxType, "{}"));
        bill.put("quoentry", quotes);
        HostExample h = new HostExample();
        // Partner 60 maps to supplier 20, 61 to 21 and 62 to 22. Any other partner, such as 63,
        // has no supplier.
        h.load("{\"records\": {\"bos_org\": [{\"id\": 1, \"name\": \"华东采购中心\"}],"
            + "\"bd_currency\": [{\"id\": 50, \"sign\": \"¥\", \"amtprecision\": 2, \"priceprecision\": 2},"
            + "{\"id\": 51, \"sign\": \"$\", \"amtprecision\": 2, \"priceprecision\": 2}],"
            + "\"bd_taxrate\": [{\"id\": 30, \"taxrate\": 13}],"
            + "\"bd_material\": [{\"id\": 10, \"name\": \"冷轧钢板\"}, {\"id\": 11, \"name\": \"镀锌钢管\"}],"
            + "\"bd_bizpartner\": [{\"id\": 60}, {\"id\": 61}, {\"id\": 62}],"
            + "\"bd_supplier\": [{\"id\": 20, \"name\": \"恒信五金\", \"bizpartner\": 60}, {\"id\": 21, \"bizpartner\": 61},"
            + "{\"id\": 22, \"bizpartner\": 62}], \"quo_bidbill\": [" + bill + "]},"
            + "\"user\": 7, \"bizPartner\": " + partner + ", \"ip\": \"10.0.0.8\", \"now\": \"" + NOW + "\","
            + "\"open\": {\"form\": \"quo_bidhallbyentry\", \"params\": {\"bidBillId\": 1000}}}");
        h.open();
        return h;
    }

    /** A quote row; its amount is qty x the price the tax type enters. */
    private static JSONObject quote(long supplier, long row, String price, String taxPrice, String time, String taxType,
        String extra) {
        // Quantities match the bill's rows: 100 for row 101 and 50 for row 102.
        BigDecimal qty = BigDecimal.valueOf(row == 101 ? 100 : 50);
        JSONObject q = JSONObject.fromObject("{\"quotesupplier\": " + supplier + ", \"materialrowid\": \"" + row
            + "\", \"quotematerial\": " + (row == 101 ? 10 : 11) + ", \"quotaxrateid\": 30, \"quotaxrate\": 13, \"quocurrency\": 50,"
            + "\"exchange\": 1, \"currentbidcount\": 1, \"quotedate\": \"2024-06-03 " + time + ":00\"}");
        q.put("quoteprice", price);
        q.put("quotetaxprice", taxPrice);
        // Tax type "2" multiplies the net price, and any other type multiplies the tax price. For
        // example, type "1" on row 101 for supplier 20 gives 100 × 110.74 = 11074.00.
        q.put("quoteamount", qty.multiply(new BigDecimal("2".equals(taxType) ? price : taxPrice)).toPlainString());
        // extra is merged last, so it can override any field built above, including the amount.
        q.putAll(JSONObject.fromObject(extra));
        return q;
    }

    /** What a step showed, without the echoed step line. */
    static String step(HostExample h, String json) {
        String shown = h.step(json);
        // Only the echoed line is dropped. Indentation is kept, so tests compare against lines
        // starting with two spaces.
        return shown.substring(shown.indexOf('\n') + 1);
    }

    static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(1000L, "quo_bidbill");
    }

    /** The stored quote rows: all, or those quoted at now as "row price taxprice amount currency rate count ip". */
    static List<String> quotes(boolean newOnly) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject q : bill().getDynamicObjectCollection("quoentry")) {
            // Compares the formatted quotedate with NOW, so only rows dated at the hall's clock
            // count as new.
            if (!newOnly || NOW.equals(FormView.text(q.get("quotedate")))) {
                rows.add(String.join(" ", q.getString("materialrowid"), FormView.text(q.get("quoteprice")),
                    FormView.text(q.get("quotetaxprice")), FormView.text(q.get("quoteamount")),
                    FormView.text(q.get("quocurrency")), FormView.text(q.get("exchange")),
                    q.getString("currentbidcount"), q.getString("ipaddress")));
            }
        }
        return rows;
    }
}
