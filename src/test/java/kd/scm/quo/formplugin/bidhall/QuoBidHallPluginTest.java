/*
 * Covers the by-total hall's normal path and a concurrent save. The first test opens as supplier
 * 20 at 09:20, checks the labels and values and the sign-in written on opening. It then reduces
 * once and commits, and checks the new rank, the counters and every field of the saved quote row.
 * The second test makes commit wait on the bill lock while another quote is saved, and checks that
 * both survive.
 */
package kd.scm.quo.formplugin.bidhall;

import static kd.scm.quo.formplugin.bidhall.BidHallFixture.hall;
import static kd.scm.quo.formplugin.bidhall.BidHallFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QuoBidHallPluginTest {

    @Test
    void openThenCommitSavesTheQuoteAndRanksIt() {
        HostExample h = hall("09:20", "{}");
        // The title joins the bill name, the purchasing org and the supplier name. Ten minutes
        // remain to 09:30. The amount to quote starts at the 100000 base, and the current lowest
        // is the rival's 97000.
        assertEquals("title: 钢板竞价(发起方：华东采购中心--供应商：恒信五金)\nbidstatus: 当前状态：竞价中\n"
                + "reducetype: 按比例(%)\nquotenum: （报价次数还剩3次）\nminutes: 10\ncountdownap: 600s\n"
                + "becommitquo = 100000\ncurrentamt = 97000\ncurrentminitaxamt = 97000\n",
            step(h, "{\"print\": [\"label:title\", \"label:bidstatus\", \"label:reducetype\", \"label:quotenum\","
                + "\"label:minutes\", \"label:countdownap\", \"becommitquo\", \"currentamt\", \"currentminitaxamt\"]}"));
        // Opening signs in supplier 20's row with user 7, while the rival's row stays unsigned.
        DynamicObjectCollection sup = BidHallFixture.bill().getDynamicObjectCollection("supquoentry");
        assertEquals("true 7 false", sup.get(0).getBoolean("signin") + " " + sup.get(0).getLong("signuser_id") + " "
            + sup.get(1).getBoolean("signin"));

        // One reduce takes 1% of 100000 off, giving 99000.
        h.step("{\"op\": \"reduce\"}");
        // 99000 ranks second behind the rival's 97000, and one of three bids is used.
        assertEquals("entryentity[0] {amount=99000, reduceamt=1000, quotetime=2024-06-03 09:20:00}\n"
                + "myorder: （当前排名第2位）\nquotenum: （报价次数还剩2次）\ncurrentamt = 99000\nmyamt = 99000\n",
            step(h, "{\"op\": \"commit\", \"print\": [\"entry:entryentity:amount,reduceamt,quotetime\", \"label:myorder\","
                + "\"label:quotenum\", \"currentamt\", \"myamt\"]}"));
        // After an own quote, the currency can no longer be changed.
        assertEquals(false, h.view().isEnabled("currency"));

        DynamicObjectCollection quotes = BidHallFixture.quotes();
        assertEquals(2, quotes.size());
        DynamicObject row = quotes.get(1);
        // remaintime 600 is the seconds from 09:20 to 09:30. With no delay, delaybidendtime stays
        // at the 09:30 end.
        assertEquals("20 99000 99000 1000 1 600 0 false 10.0.0.8 2024-06-03 09:30:00",
            row.getLong("quotesupplier_id") + " " + FormView.text(row.get("quoteamount")) + " "
                + FormView.text(row.get("quosuppamount")) + " " + FormView.text(row.get("reduceamt")) + " "
                + row.getInt("currentbidcount") + " " + row.getLong("remaintime") + " " + row.getInt("quotedelaynumber")
                + " " + row.getBoolean("isdelayedtriggered") + " " + row.getString("ipaddress") + " "
                + FormView.text(row.getDate("delaybidendtime")));
    }

    @Test
    void aQuoteSavedWhileTheCommitWaitsForTheLockIsKept() throws InterruptedException {
        HostExample h = hall("09:20", "{}");
        h.step("{\"op\": \"reduce\"}");
        // The commit runs on its own thread so that it can block on the lock while this thread
        // saves a rival quote.
        Thread commit = new Thread(() -> h.step("{\"op\": \"commit\"}"));
        try (DLock other = DLock.create("BidHall500")) {
            other.tryLock(0);
            commit.start();
            // Polls until the commit sleeps in a timed wait for the lock, or has already ended.
            while (commit.isAlive() && commit.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(1);
            }
            // the rival's quote is saved while this commit waits with the bill it loaded
            DynamicObject bill = BidHallFixture.bill();
            // The rival's 96000 row is saved straight to the store while the commit holds its
            // earlier loaded copy.
            DynamicObject rival = bill.getDynamicObjectCollection("quoentry").addNew();
            rival.set("quotesupplier", 21L);
            rival.set("quotedate", bill.getDate("opendate"));
            rival.set("quoteamount", 96000);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        // Three rows mean the commit kept the rival's row instead of saving its stale copy over
        // it.
        commit.join();
        assertEquals(3, BidHallFixture.quotes().size());
    }
}
