/*
 * Checks the summary row on tab tabpageap7 of quo_quotetool, where one set of values is entered
 * and then copied onto several detail rows. summary reads field values from row 0, stripping
 * trailing zeros so that 120.00 compares as "120". set turns strings into BigDecimal. A row click
 * loads the summary; batchfill copies it back to the matching rows. The second test traces how
 * each edit recalculates the other price.
 */
package kd.scm.quo.formplugin;

import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.detail;
import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.model;
import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.open;
import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import example.HostExample;

// The batch fill of the quote tool (QuoToolBatchQuotePlugin on quo_quotetool): the summary row of tab tabpageap7.
class QuoToolBatchQuotePluginTest {

    private static String summary(HostExample h, String field) {
        Object v = model(h).getValue(field, 0);
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    private static void set(HostExample h, String field, Object value) {
        model(h).setValue(field, value instanceof String ? new BigDecimal((String) value) : value, 0);
    }

    @Test
    void rowClickAndBatchFill() {
        HostExample h = open(scenario("INQ-001"));
        h.step("{'rowClick': 'detail_entryentity', 'row': 0}");
        assertTrue(h.view().isVisible("tabpageap7"));
        assertEquals("tabpageap7", h.view().getControl("tabap1").toString());
        // Row 0's summary quantity 120 is the sum of rows 0 and 2 (100 + 20); batchfill then fills
        // those two rows but not row 1.
        assertEquals("120", summary(h, "qty5"));
        assertEquals("13", summary(h, "taxrate5"));
        set(h, "taxprice5", "226");
        model(h).setValue("note5", "含运费", 0);
        assertEquals(Arrays.asList(1L, 2L), h.view().f7("quotecurr5"));
        h.step("{'op': 'batchfill'}");
        for (int row : new int[] {0, 2}) {
            assertEquals(0, new BigDecimal("226").compareTo(detail(h).get(row).getBigDecimal("taxprice")));
            // 226 / 1.13 gives a net price of 200.
            assertEquals(0, new BigDecimal("200").compareTo(detail(h).get(row).getBigDecimal("price")));
            assertEquals("含运费", detail(h).get(row).getString("note"));
        }
        assertEquals(0, detail(h).get(1).getBigDecimal("taxprice").signum());

        h.step("{'rowClick': 'detail_entryentity', 'row': 1}");
        assertEquals("50", summary(h, "qty5"));
        // Row 3 does not exist, so the tab is hidden and the summary entry is emptied.
        h.step("{'rowClick': 'detail_entryentity', 'row': 3}");
        assertFalse(h.view().isVisible("tabpageap7"));
        assertEquals(0, model(h).getEntryRowCount("entryentity"));
    }

    @Test
    void priceRecalculationPerField() {
        HostExample h = open(scenario("INQ-001"));
        h.step("{'rowClick': 'detail_entryentity', 'row': 0}");
        set(h, "price5", "0.335");
        // 0.335 × 1.13 = 0.37855, which rounds to 0.38, while the entered 0.335 is kept as it is.
        assertEquals("0.38", summary(h, "taxprice5"));
        assertEquals("0.335", summary(h, "price5"));
        set(h, "taxprice5", "226");
        assertEquals("200", summary(h, "price5"));
        set(h, "taxrate5", "6");
        // Changing the rate keeps the tax-inclusive 226 and recomputes net: 226 / 1.06 = 213.21.
        assertEquals("213.21", summary(h, "price5"));
        assertEquals("226", summary(h, "taxprice5"));

        set(h, "quotecurr5", 2L);
        set(h, "taxprice5", "100");
        // Under quote currency 2 the net price is kept to four places: 100 / 1.06 = 94.3396.
        assertEquals("94.3396", summary(h, "price5"));
        model(h).setValue("taxtype1", "3");
        set(h, "taxprice5", "200");
        // With taxtype1 "3", net is taxprice × (1 − 0.06): 200 × 0.94 = 188.
        assertEquals("188", summary(h, "price5"));
        model(h).setValue("taxtype1", "2");
        set(h, "taxrate5", "13");
        // With taxtype1 "2", a rate change keeps net 188 and recomputes 188 × 1.13 = 212.44.
        assertEquals("212.44", summary(h, "taxprice5"));
        assertEquals("188", summary(h, "price5"));
    }
}
