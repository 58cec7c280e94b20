/*
 * Checks the delay rule in the by-total hall at 09:27, three minutes before the 09:30 end and so
 * inside the last 5 minutes. The first commit extends the bid and records the delay on the bill
 * and the quote row. The second starts with the delay count already at its maximum, so nothing is
 * extended.
 */
package kd.scm.quo.formplugin.bidhall;

import static kd.scm.quo.formplugin.bidhall.BidHallFixture.hall;
import static kd.scm.quo.formplugin.bidhall.BidHallFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

class QuoBidHallDelayTest {

    /**
     * Prints the minutes label and the countdown in seconds right after the commit.
     */
    private static final String COMMIT = "{\"op\": \"commit\", \"print\": [\"label:minutes\", \"label:countdownap\"]}";

    /** A quote in the last 5 minutes adds 3 minutes and marks its row, until 2 delays were made. */
    @Test
    void quoteInTheLastMinutesExtendsTheBid() {
        HostExample h = hall("09:27", "{}");
        h.step("{\"op\": \"reduce\"}");
        // The 3 minutes left plus a 3-minute delay give 6 minutes, which is 360 seconds.
        assertEquals("minutes: 6\ncountdownap: 360s\n", step(h, COMMIT));
        DynamicObject bill = BidHallFixture.bill();
        DynamicObject row = bill.getDynamicObjectCollection("quoentry").get(1);
        // The bill counts one delay with 360000 ms left. The new row is flagged, with its original
        // end at 09:30 and its delayed end at 09:33.
        assertEquals("1 360000 true 2024-06-03 09:30:00 2024-06-03 09:33:00", bill.getInt("delaynumber") + " "
            + bill.getLong("bidrestoftime") + " " + row.getBoolean("isdelayedtriggered") + " "
            + FormView.text(row.getDate("bidendtime")) + " " + FormView.text(row.getDate("delaybidendtime")));

        // delaynumber 2 equals maxdelaynumber, so the commit keeps 3 minutes (180s) and leaves the
        // row unflagged.
        h = hall("09:27", "{\"delaynumber\": 2}");
        h.step("{\"op\": \"reduce\"}");
        assertEquals("minutes: 3\ncountdownap: 180s\n", step(h, COMMIT));
        assertEquals(false, BidHallFixture.quotes().get(1).getBoolean("isdelayedtriggered"));
    }
}
