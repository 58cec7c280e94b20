/*
 * Builds the by-total bid hall scene shared by the bidhall tests, opened at a chosen time on a
 * variant of one bill, and offers helpers that read results back. hall parses BILL, lays the
 * caller's fields over it, then loads the org, currency, exchange-rate, partner and supplier
 * records with the user, IP and clock, and opens quo_bidhall. step trims the echo from shown text,
 * while bill and quotes reload the stored bill so that tests see what a commit saved.
 */
package kd.scm.quo.formplugin.bidhall;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import net.sf.json.JSONObject;

/** A bid bill 500 by total (base and ceiling 100000) opened in quo_bidhall by supplier 20; rival 21 quoted 97000. */
final class BidHallFixture {

    /**
     * opendate 09:00 with bidtime 30 puts the tests' bid end at 09:30. lasttime 5, delaytime 3 and
     * maxdelaynumber 2 drive the delay tests. With reducetype A and reducepct 1, each step moves
     * 1% of 100000, which is 1000.
     */
    private static final String BILL = "{\"id\": 500, \"name\": \"钢板竞价\", \"billstatus\": \"C\", \"bidstatus\": \"C\","
        + "\"quotemode\": \"1\", \"quotationtrend\": \"1\", \"taxtype\": \"1\", \"org\": 1, \"curr\": 1,"
        + "\"opendate\": \"2024-06-03 09:00:00\", \"bidtime\": 30, \"lasttime\": 5, \"delaytime\": 3, \"maxdelaynumber\": 2,"
        + "\"bidcount\": 3, \"maxamount\": 100000, \"sumtaxamount\": 100000, \"minamount\": 50000, \"reducetype\": \"A\","
        + "\"reducepct\": 1, \"open2\": true, \"supquoentry\": [{\"entrysupplier\": 20}, {\"entrysupplier\": 21}],"
        + "\"quoentry\": [" + quote(21, "09:05", 97000) + "]}";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private BidHallFixture() {
    }

    /** A quoentry row in the settlement currency. */
    static String quote(long supplier, String time, long amount) {
        // quoteamount and quosuppamount are equal because the row uses currency 1 at exchange 1,
        // the bill's own currency.
        return "{\"quotesupplier\": " + supplier + ", \"quotedate\": \"2024-06-03 " + time + ":00\", \"quoteamount\": "
            + amount + ", \"quosuppamount\": " + amount + ", \"quocurrency\": 1, \"exchange\": 1, \"currentbidcount\": 1}";
    }

    /** Opens the hall at now (HH:mm) on the bill with the given fields replaced. */
    static HostExample hall(String now, String billFields) {
        JSONObject bill = JSONObject.fromObject(BILL);
        // putAll replaces whole top-level keys, so a quoentry in billFields replaces the rival's
        // row rather than adding to it.
        bill.putAll(JSONObject.fromObject(billFields));
        HostExample h = new HostExample();
        // Exchange rate 5 converts currency 2 against currency 1 at 7.1. Partner 30 maps to
        // supplier 20, so the hall opens as that supplier.
        h.load("{\"records\": {"
            + "\"bos_org\": [{\"id\": 2, \"name\": \"华东公司\"}, {\"id\": 1, \"name\": \"华东采购中心\", \"company\": 2}],"
            + "\"bd_currency\": [{\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2, \"isshowsign\": true},"
            + "{\"id\": 2, \"sign\": \"$\", \"amtprecision\": 2, \"isshowsign\": true}],"
            + "\"bd_exrate\": [{\"id\": 5, \"orgcurrency\": 2, \"currency\": 1, \"excval\": 7.1, \"effectdate\": \"2024-01-01\"}],"
            + "\"bd_bizpartner\": [{\"id\": 30}, {\"id\": 31}],"
            + "\"bd_supplier\": [{\"id\": 20, \"name\": \"恒信五金\", \"bizpartner\": 30}, {\"id\": 21, \"bizpartner\": 31}],"
            + "\"quo_bidbill\": [" + bill + "]},"
            + "\"user\": 7, \"bizPartner\": 30, \"ip\": \"10.0.0.8\", \"now\": \"2024-06-03 " + now + ":00\","
            + "\"open\": {\"form\": \"quo_bidhall\", \"params\": {\"bidBillId\": 500}}}");
        // open must follow load, since the form reads the loaded records and the clock.
        h.open();
        return h;
    }

    /** What a step showed, without the echoed step line. */
    static String step(HostExample h, String json) {
        String shown = h.step(json);
        // Drops the first line, which echoes the step, and strips the two-space indent from every
        // line so that entry rows compare flush left.
        return shown.substring(shown.indexOf('\n') + 1).replaceAll("(?m)^  ", "");
    }

    /**
     * Loads afresh from the store each time, so it reflects saves made after the hall opened.
     */
    static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(500L, "quo_bidbill");
    }

    static DynamicObjectCollection quotes() {
        return bill().getDynamicObjectCollection("quoentry");
    }
}
