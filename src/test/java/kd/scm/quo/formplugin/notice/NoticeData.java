package kd.scm.quo.formplugin.notice;

import example.HostExample;

/** Notices of every kind the notice jobs read, the user's suppliers (20, 21 via partner 50) and another's (22). */
final class NoticeData {

    private NoticeData() {
    }

    static final String RECORDS = "\"bos_org\": [{\"id\": 1, \"name\": \"P\"}],"
        + "\"bd_supplier\": [{\"id\": 20, \"name\": \"A\", \"enable\": \"1\", \"bizpartner\": 50},"
        + "{\"id\": 21, \"name\": \"B\", \"enable\": \"1\", \"bizpartner\": 50},"
        + "{\"id\": 22, \"name\": \"C\", \"enable\": \"1\", \"bizpartner\": 51}],"
        + "\"bos_user\": [{\"id\": 7, \"usertype\": \"13\"}, {\"id\": 8, \"usertype\": \"1\"}],"
        + "\"tnd_project\": [{\"id\": 600, \"replydate\": \"2024-05-01 00:00:00\"},"
        + "{\"id\": 601, \"replydate\": \"2024-12-31 00:00:00\"}],"
        + "\"bos_attachment\": [{\"id\": 700, \"fbilltype\": \"sou_notice\", \"finterid\": \"300\","
        + "\"fattachmentpanel\": \"attachmentpanel\", \"name\": \"spec.pdf\", \"url\": \"/f/spec.pdf\"}],"
        + "\"quo_notice\": ["
        + "{\"id\": 300, \"billno\": \"GG-1\", \"noticetitle\": \"Steel\", \"billdate\": \"2024-06-01\","
        + "\"duedate\": \"2024-06-30 18:00:00\", \"billstatus\": \"C\", \"supscope\": \"2\", \"biztype\": \"1\","
        + "\"org\": 1, \"content\": \"<p>quote</p>\", \"srcbillno\": \"INQ-7\", \"srcbillid\": 900,"
        + "\"entryentity\": [{\"supplier\": 20, \"replystatus\": \"1\"}, {\"supplier\": 21, \"replystatus\": \"1\"},"
        + "{\"supplier\": 22, \"replystatus\": \"1\"}],"
        + "\"replyentity\": [{\"supplier1\": 22, \"replyname\": 8, \"replytext\": \"ok\"}]},"
        + "{\"id\": 301, \"billstatus\": \"B\", \"supscope\": \"2\", \"biztype\": \"3\", \"srcbillno\": \"INQ-7\","
        + "\"srcbillid\": 900, \"entryentity\": [{\"supplier\": 20}]},"
        + "{\"id\": 302, \"billstatus\": \"C\", \"supscope\": \"1\", \"biztype\": \"C\", \"srcbillid\": 601},"
        + "{\"id\": 303, \"billstatus\": \"C\", \"supscope\": \"1\", \"biztype\": \"C\", \"srcbillid\": 600},"
        + "{\"id\": 304, \"billstatus\": \"C\", \"supscope\": \"1\", \"biztype\": \"C\", \"srcbillid\": 605},"
        + "{\"id\": 305, \"billstatus\": \"C\", \"supscope\": \"1\", \"srcbillno\": \"BID-9\", \"srcbillid\": 906},"
        + "{\"id\": 306, \"billstatus\": \"C\", \"supscope\": \"2\", \"entryentity\": [{\"supplier\": 20}],"
        + "\"replyentity\": [{\"supplier1\": 22}, {\"supplier1\": 20}]}]";

    /** A host on those records, now 2024-06-03, opening {@code open} (a scenario "open" object) for the user. */
    static HostExample open(long user, String open) {
        HostExample h = new HostExample();
        h.load("{\"records\": {" + RECORDS + "}, \"user\": " + user + ", \"bizPartner\": 50,"
            + "\"now\": \"2024-06-03 09:30:00\", \"settings\": {\"domainUrl\": \"https://erp.example.com/\"},"
            + "\"open\": " + open + "}");
        h.open();
        return h;
    }
}
