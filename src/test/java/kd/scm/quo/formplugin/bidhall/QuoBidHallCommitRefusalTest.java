/*
 * Checks each way commit can refuse a quote in the by-total hall. Each test opens the hall on a
 * variant of the fixture bill. refused then runs any setup steps and commits, expecting exactly
 * one shown line. Finally it checks that the stored quoentry row count did not change, so nothing
 * was saved.
 */
package kd.scm.quo.formplugin.bidhall;

import static kd.scm.quo.formplugin.bidhall.BidHallFixture.hall;
import static kd.scm.quo.formplugin.bidhall.BidHallFixture.quote;
import static kd.scm.quo.formplugin.bidhall.BidHallFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dlock.DLock;

/** Each refusal of commit shows its message and saves no quote. */
class QuoBidHallCommitRefusalTest {

    /**
     * Adds supplier 20's own 98000 quote at 09:10 after the rival's row, using up one bid and
     * giving a last own amount to compare against.
     */
    private static final String OWN_98000 = "\"quoentry\": [" + quote(21, "09:05", 97000) + ", " + quote(20, "09:10", 98000) + "]";

    private static void refused(HostExample h, String shown, String... steps) {
        // The count is taken before the steps, so any row added by a step or the commit would show
        // up.
        int rows = BidHallFixture.quotes().size();
        for (String s : steps) {
            h.step(s);
        }
        // The trimmed output must be exactly the message plus a newline, so a form shown or any
        // extra line fails the test.
        assertEquals(shown + "\n", step(h, "{\"op\": \"commit\"}"));
        assertEquals(rows, BidHallFixture.quotes().size());
    }

    @Test
    void timeOver() {
        // 09:31 is past the 09:30 end, so even a valid reduced quote is refused as paused or
        // ended.
        refused(hall("09:31", "{}"), "message: 项目已被采购方暂停/结束/终止，如有问题请与采购方沟通。", "{\"op\": \"reduce\"}");
    }

    @Test
    void bidCountUsedUp() {
        // bidcount 1 with one own quote already stored leaves no bids.
        refused(hall("09:20", "{\"bidcount\": 1, " + OWN_98000 + "}"), "message: 您的剩余次数已经用完，无法再次报价了。",
            "{\"op\": \"reduce\"}");
    }

    @Test
    void belowMinimum() {
        // One reduce gives 99000, which is under the 99500 minimum.
        refused(hall("09:20", "{\"minamount\": 99500}"), "message: 您的报价低于最低价无法提交。", "{\"op\": \"reduce\"}");
    }

    @Test
    void notAboveZero() {
        // minamount 0 keeps the minimum check out of the way, so that the amount of 0 reaches the
        // not-above-zero check.
        refused(hall("09:20", "{\"minamount\": 0}"), "message: 您的报价低于0无法提交。",
            "{\"setValue\": \"becommitquo\", \"value\": 0}");
    }

    @Test
    void aboveBaseWithoutLargeBase() {
        // add raises the amount above the 100000 base, which the bill does not allow.
        refused(hall("09:20", "{}"), "message: 您的报价高于基准报价不能提交。", "{\"op\": \"add\"}");
    }

    @Test
    void sameAsLastOwnQuote() {
        // With no step, the opening amount counts as unchanged against the own 98000 quote, so
        // only a tip shows.
        refused(hall("09:20", "{" + OWN_98000 + "}"), "tip: 报价未调整，无需提交报价。");
    }

    @Test
    void billLockedByAnotherQuote() {
        HostExample h = hall("09:20", "{}");
        // Holding the bill's lock BidHall500 makes the commit's own lock attempt fail, giving the
        // concurrent-quote message.
        try (DLock other = DLock.create("BidHall500")) {
            other.tryLock(0);
            refused(h, "message: 存在其他相同供应商报价,此次报价无效，请等待。", "{\"op\": \"reduce\"}");
        }
    }
}
