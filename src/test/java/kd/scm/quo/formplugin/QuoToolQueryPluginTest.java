/*
 * Opens quo_quotequery for user 7 on records built inline, holding three orgs and permission rows
 * for users 7 and 8. The first test fills the form, clicks bar_query and expects the conditions to
 * be returned to the parent as a map, after which the form closes. The second test checks that the
 * purorg lookup lists only the orgs granted to the current user, unless one of that user's grants
 * has allorg.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.form.FormView;

class QuoToolQueryPluginTest {

    /**
     * The entity and permission-item fragment shared by every permission row.
     */
    private static final String PERM = "\"entitynum\": \"quo_inquiry\", \"permitem\": \"47150e89000000ac\"";

    /**
     * extraPerm is spliced after the last permission row, so it must be empty or begin with a
     * comma.
     */
    private static HostExample open(String extraPerm) {
        HostExample h = new HostExample();
        h.load("{\"records\": {"
            + "\"bos_org\": [{\"id\": 1, \"name\": \"A\"}, {\"id\": 2, \"name\": \"B\"}, {\"id\": 3, \"name\": \"C\"}],"
            + "\"bd_material\": [{\"id\": 10, \"name\": \"steel\"}],"
            + "\"bd_supplier\": [{\"id\": 20, \"name\": \"S\"}],"
            + "\"perm_userperm\": [{\"id\": 100, \"user\": 7, \"org\": 1, " + PERM + "},"
            + "{\"id\": 101, \"user\": 7, \"org\": 3, " + PERM + "},"
            + "{\"id\": 102, \"user\": 8, \"org\": 2, " + PERM + ", \"allorg\": true}" + extraPerm + "]},"
            + "\"user\": 7, \"open\": {\"form\": \"quo_quotequery\", \"appId\": \"quo\"}}");
        h.open();
        return h;
    }

    @Test
    void queryReturnsConditionsToParentAndCloses() throws Exception {
        HostExample h = open("");
        h.step("{\"setValue\": \"purorg\", \"value\": 3}");
        h.step("{\"setValue\": \"supplier\", \"value\": 20}");
        h.step("{\"setValue\": \"enddate\", \"value\": \"2024-06-30\"}");
        h.step("{\"setValue\": \"inquiryno\", \"value\": \"INQ-7\"}");
        h.step("{\"setValue\": \"monthnum\", \"value\": \"6\"}");
        h.step("{\"click\": \"bar_query\"}");

        FormView v = h.view();
        Map<String, Object> expected = new HashMap<>();
        expected.put("org", 3L);
        expected.put("material", null);
        expected.put("supplier", 20L);
        // The end date is widened to the last millisecond of the chosen day.
        expected.put("enddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-06-30 23:59:59.999"));
        expected.put("billno", "INQ-7");
        // Fields left unset come back as empty strings, except material, which is null.
        expected.put("inquirytitle", "");
        expected.put("goodsprice", "");
        expected.put("monthnum", "6");
        assertEquals(expected, v.getReturnData());
        assertTrue(v.isClosed());
    }

    @Test
    void purorgLookupOffersOnlyPermittedOrgsUnlessAllOrgs() {
        // User 8's allorg grant does not count for user 7, who sees only orgs 1 and 3.
        assertEquals(Arrays.asList(1L, 3L), open("").view().f7("purorg"));
        String allOrg = ",{\"id\": 103, \"user\": 7, \"org\": 1, " + PERM + ", \"allorg\": true}";
        assertEquals(Arrays.asList(1L, 2L, 3L), open(allOrg).view().f7("purorg"));
    }
}
