/*
 * Walks the branches of commit in the by-entry hall. price types a value into one row's
 * quoteprice, and commit selects rows in the currquoentity grid, then commits and returns the
 * trimmed output. Each test checks the shown tip, message or confirm. It then counts stored rows,
 * the four fixture rows through quotes(false) and rows saved at NOW through quotes(true).
 */
package kd.scm.quo.formplugin.bidhallbyentry;

import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.hall;
import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.quotes;
import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// The branches of commit in the by-entry bid hall; the four stored quotes stay alone unless a commit goes through.
class QuoBidHallByEntryCommitTest {
    private static final String COMMIT = "{\"op\": \"commit\"}";

    /**
     * Sets quoteprice on the given currquoentity row as a string, the way a user would type it.
     */
    private static void price(HostExample h, int row, String price) {
        h.step("{\"setValue\": \"quoteprice\", \"value\": \"" + price + "\", \"row\": " + row + "}");
    }

    /**
     * The selection step must come first, since commit acts on the rows selected in currquoentity.
     */
    private static String commit(HostExample h, String rows) {
        h.step("{\"select\": " + rows + ", \"grid\": \"currquoentity\"}");
        return step(h, COMMIT);
    }

    @Test
    void noRowSelected() {
        HostExample h = hall("1", "{}", "{}", 60);
        // No row was selected, so commit only asks for a material and saves nothing.
        assertEquals("  tip: 请选择要报价的物料。\n", step(h, COMMIT));
        assertEquals(4, quotes(false).size());
    }

    @Test
    void allSelectedRowsUnchanged() {
        HostExample h = hall("1", "{}", "{}", 60);
        // Both selected rows keep their loaded prices, so there is nothing to submit.
        assertEquals("  tip: 勾选的物料的报价未调整，无需提交报价。\n", commit(h, "[0, 1]"));
        assertEquals(4, quotes(false).size());
    }

    @Test
    void partlyUnchangedIsAskedAndCommittedOnYes() {
        HostExample h = hall("1", "{}", "{}", 60);
        // Only row 0 changes, so committing both rows asks for confirmation. No saves nothing, and
        // a second commit answered Yes saves a new row for each of the two selected rows.
        price(h, 0, "108.00");
        assertEquals("  confirm confirmDuplicateCallBack (OKCancel): 部分物料的报价未调整，继续提交报价吗？\n", commit(h, "[0, 1]"));
        step(h, "{\"confirm\": \"No\"}");
        assertEquals(4, quotes(false).size());
        commit(h, "[0, 1]");
        step(h, "{\"confirm\": \"Yes\"}");
        assertEquals(2, quotes(true).size());
    }

    @Test
    void illegalPriceOrTooHighAmountStopsTheCommit() {
        HostExample h = hall("1", "{}", "{}", 60);
        // A price of 0 is refused before the total check.
        price(h, 1, "0");
        assertEquals("  message: 报价必须大于0。\n", commit(h, "[1]"));
        // 99999999999999 × 50 on row 102 exceeds the 9999999999999 cap on the total.
        price(h, 1, "99999999999999");
        assertEquals("  message: 报价合计高于9999999999999无法提交。\n", commit(h, "[1]"));
        assertEquals(4, quotes(false).size());
    }

    @Test
    void firstTotalQuoteMustCoverEveryRow() {
        // Partner 62 is supplier 22, which has no quotes yet. Under totalquote its first commit is
        // refused until both rows are selected.
        HostExample h = hall("1", "{\"totalquote\": true}", "{}", 62);
        price(h, 0, "110.00");
        assertEquals("  message: 请填写完所有物料价格再提交报价。\n", commit(h, "[0]"));
        assertEquals(4, quotes(false).size());
        commit(h, "[0, 1]");
        assertEquals(2, quotes(true).size());
    }

    @Test
    void aQuoteSavedWhileTheCommitWaitsForTheLockIsKept() throws InterruptedException {
        HostExample h = hall("1", "{}", "{}", 60);
        price(h, 0, "108.00");
        // Selects before starting the thread, so the thread only has to commit.
        h.step("{\"select\": [0], \"grid\": \"currquoentity\"}");
        Thread commit = new Thread(() -> h.step(COMMIT));
        // Holding BidHallEntry1000 makes the commit wait for the lock.
        try (DLock other = DLock.create("BidHallEntry1000")) {
            other.tryLock(0);
            commit.start();
            while (commit.isAlive() && commit.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(1);
            }
            // the rival's quote is saved while this commit waits with the bill it loaded
            DynamicObject bill = ByEntryFixture.bill();
            // The rival row gets only a supplier and no quotedate, so quotes(true) does not count
            // it.
            bill.getDynamicObjectCollection("quoentry").addNew().set("quotesupplier", 21L);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        commit.join();
        // Six rows are the four fixture rows, the rival's row and the one committed row, so the
        // commit kept the row saved while it waited.
        assertEquals(6, quotes(false).size());
        assertEquals(1, quotes(true).size());
    }
}
