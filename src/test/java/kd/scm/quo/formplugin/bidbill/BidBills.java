/*
 * Shared fixtures for the bid-bill form tests. The user is 7, with a permission on org 1;
 * suppliers 20 and 21 belong to partner 500 and supplier 30 to partner 600. BILLS covers bills
 * that differ in status, business type, bid status, enrolment and invited suppliers. open builds
 * the records with single quotes and swaps them for double quotes, so no value may contain an
 * apostrophe. stored reads a bill back from Store after the form has acted on it.
 */
package kd.scm.quo.formplugin.bidbill;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

/** Bid bills of partner 500 (suppliers 20 enabled, 21 disabled) beside partner 600's supplier 30. */
final class BidBills {
    /**
     * Starts with a comma so that it can be appended to a bill's own fields, as bill 1008 does.
     */
    static final String HALL = ",'org':1,'sumtaxamount':1000,'reducepct':1,'minamount':10,'reducetype':'B','taxtype':'1',"
        + "'opendate':'2024-06-03 09:00:00','bidtime':60,'bidcount':5";
    static final String BILLS = "{'id':1001,'billno':'BB-1','billstatus':'C','biztype':'1','bidstatus':'C'},"
        + "{'id':1002,'billno':'BB-2','name':'invited','billstatus':'C','biztype':'2','bidstatus':'A','enrolldate':'2024-06-10',"
        + "'supquoentry':[{'entrysupplier':20,'supenroll':900},{'entrysupplier':30}]},"
        + "{'id':1003,'billstatus':'C','biztype':'2','bidstatus':'C','supquoentry':[{'entrysupplier':30}]},"
        + "{'id':1004,'billstatus':'A','biztype':'1','bidstatus':'A'},"
        + "{'id':1005,'billstatus':'C','biztype':'2','bidstatus':'G','supquoentry':[{'entrysupplier':21}]},"
        + "{'id':1006,'billstatus':'C','biztype':'1','bidstatus':'A','enrolldate':'2024-06-01'},"
        + "{'id':1007,'name':'open','billstatus':'C','biztype':'1','bidstatus':'A','enrolldate':'2024-06-20'},"
        + "{'id':1008,'billstatus':'C','biztype':'2','bidstatus':'C','quotemode':'2','skipregistration':true" + HALL
        + ",'supquoentry':[{'entrysupplier':20}]}";

    private BidBills() {
    }

    /** Loads the records (plus the given bills and settings) for user 7 of the partner and opens the form. */
    static HostExample open(String bills, String partner, String open) {
        HostExample h = new HostExample();
        // partner is inserted just before 'now', so it must be empty or end with a comma.
        h.load(("{'records':{'bos_org':[{'id':1,'name':'P'}],'bd_bizpartner':[{'id':500},{'id':600}],"
            + "'bd_supplier':[{'id':20,'bizpartner':500,'enable':'1'},{'id':21,'bizpartner':500,'enable':'0'},"
            + "{'id':30,'bizpartner':600,'enable':'1'}],"
            + "'perm_userperm':[{'id':100,'user':7,'org':1,'entitynum':'quo_bidbill','permitem':'47150e89000000ac'}],"
            + "'quo_bidenroll':[{'id':900,'supplier':20}],"
            + "'bd_attachment':[{'id':800,'name':'old.pdf'},{'id':801,'name':'his.pdf'}],"
            + "'quo_bidresult':[{'id':700,'bidbillno':'BB-10','quosumentry':[{'supplier':30},{'supplier':20}]}],"
            + "'quo_bidbill':[" + bills + "]},'user':7," + partner + "'now':'2024-06-03 09:30:00','open':" + open + "}")
            .replace('\'', '"'));
        h.open();
        return h;
    }

    static DynamicObject stored(long id) {
        return Store.find("quo_bidbill", id);
    }
}
