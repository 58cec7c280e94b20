/*
 * Opens the by-total hall with the by-amount reduce rule and checks three things. The amount to
 * quote and the step are converted into the chosen currency at rate 7.1. The current amount is
 * converted the same way after an own quote. A step smaller than the currency precision leaves the
 * amount unchanged with a tip.
 */
package kd.scm.quo.formplugin.bidhall;

import static kd.scm.quo.formplugin.bidhall.BidHallFixture.hall;
import static kd.scm.quo.formplugin.bidhall.BidHallFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.HostExample;

/** add / reduce step the amount to quote by the bill's reduce rule. */
class QuoBidHallStepTest {

    private static final String REDUCE = "{\"op\": \"reduce\", \"print\": [\"becommitquo\"]}";

    private static final String ADD = "{\"op\": \"add\", \"print\": [\"becommitquo\"]}";

    @Test
    void byAmountConvertedToTheQuoteCurrency() {
        // reducetype B steps by the fixed amount reducepct, which is 100 here.
        HostExample h = hall("09:20", "{\"reducetype\": \"B\", \"reducepct\": 100}");
        assertEquals("becommitquo = 14084.5\nexchangerate = 7.1\n",
            step(h, "{\"setValue\": \"currency\", \"value\": 2, \"print\": [\"becommitquo\", \"exchangerate\"]}"));
        // The 100 step divided by 7.1 becomes 14.08, so reduce gives 14084.5 − 14.08 = 14070.42,
        // and add returns to 14084.5.
        assertEquals("becommitquo = 14070.42\n", step(h, REDUCE));
        assertEquals("becommitquo = 14084.5\n", step(h, ADD));

        // after an own quote the current amount is converted at the currency's precision too
        h = hall("09:20", "{\"quoentry\": [" + BidHallFixture.quote(21, "09:05", 97000) + ", "
            + BidHallFixture.quote(20, "09:10", 98000) + "]}");
        // The own 98000 quote converted at 7.1 shows at two decimals as 13802.82.
        assertEquals("currentamt = 13802.82\n",
            step(h, "{\"setValue\": \"currency\", \"value\": 2, \"print\": [\"currentamt\"]}"));

        // A 0.001 step is below the two-decimal precision, so the amount stays 100000 and the
        // precision tip shows.
        h = hall("09:20", "{\"reducetype\": \"B\", \"reducepct\": 0.001}");
        assertEquals("tip: 因精度影响报价未变动，请确认对应币种精度。\nbecommitquo = 100000\n", step(h, REDUCE));
    }
}
