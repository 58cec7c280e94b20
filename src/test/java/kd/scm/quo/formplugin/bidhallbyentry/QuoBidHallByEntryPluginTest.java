/*
 * Runs the by-entry hall for supplier 20 and for a partner without a supplier on the bill. The
 * first test checks the opening rank and sign-in, then types prices into both rows and commits
 * without selecting. It checks the saved rows, the new ranks, the bid counter label and the app
 * page cache. The second test triggers the auto-refresh countdown for partner 63 and checks the
 * rows it shows.
 */
package kd.scm.quo.formplugin.bidhallbyentry;

import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.bill;
import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.hall;
import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.quotes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;

// The by-entry bid hall: a supplier quotes two rows and the page shows its new ranks.
class QuoBidHallByEntryPluginTest {

    @Test
    void quotingTwoRowsSavesThemAndRanksThem() {
        HostExample h = hall("1", "{}", "{}", 60);
        IDataModel m = h.view().getModel();
        // On row 101, supplier 20's 110.74 is behind the rival's 109.61, hence second.
        assertEquals("第2位", m.getValue("currranking", 0));
        assertTrue(bill().getDynamicObjectCollection("supquoentry").get(0).getBoolean("signin"));

        // the field holds its scale whether typed 108 or 219.00; rows edited off the current row join the selection
        h.step("{\"setValue\": \"quoteprice\", \"value\": \"219.00\", \"row\": 1}");
        // The number 108 and the string "219.00" are both accepted for the same field.
        h.step("{\"setValue\": \"quoteprice\", \"value\": 108, \"row\": 0}");
        h.step("{\"op\": \"commit\"}");

        // Under tax type 1 the typed value becomes the tax price and the net price is derived from
        // it. Row 102: 219 / 1.13 = 193.81 and 50 × 219 = 10950. Row 101: 108 / 1.13 = 95.58 and
        // 100 × 108 = 10800. The bid count is 2.
        assertEquals(Arrays.asList("102 193.81 219 10950 50 1 2 10.0.0.8", "101 95.58 108 10800 50 1 2 10.0.0.8"),
            quotes(true));
        // 108 beats the rival's 109.61 and 219 beats 221.48, so both rows now rank first.
        assertEquals("第1位", m.getValue("currranking", 0));
        assertEquals("第1位", m.getValue("currranking", 1));
        assertEquals("219", FormView.text(m.getValue("currmyprice", 1)));
        // Three bids are allowed and two are used, leaving one.
        assertEquals("(报价次数还剩1次)", h.view().getControl("commitcount").toString());
        // The commit leaves an app-wide page cache entry keyed by the bill id.
        assertNotNull(PageCache.app().get("1000"));
    }

    @Test
    void aUserWithoutASupplierOnTheBillSeesTheRowsAndRefreshes() {
        // partner 63 has no supplier: the rows show the prices of all, with no rank of its own
        HostExample h = hall("1", "{}", "{}", 63);
        // With no own supplier the rank is blank. Each row shows the lowest tax price of all
        // suppliers: min(110.74, 109.61) = 109.61 and min(220.35, 221.48) = 220.35.
        assertEquals("  currquoentity[0] {currmintaxprice=109.61, currranking=}\n"
            + "  currquoentity[1] {currmintaxprice=220.35, currranking=}\n", ByEntryFixture.step(h,
            "{\"countdownEnd\": \"autorefresh_cd\", \"print\": [\"entry:currquoentity:currmintaxprice,currranking\"]}"));
    }
}
