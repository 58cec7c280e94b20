/*
 * Checks what the quotation notice form shows and stores when supplier user tabs are opened
 * through the scenario host. Each test opens a notice by primary key and app id with tab, then
 * compares entry rows, rendered as space-joined text by rows, with control visibility and with the
 * record that Store holds afterwards.
 */
package kd.scm.quo.formplugin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.Store;

class QuoNoticeReplyPluginTest {

    /**
     * Builds a quo_notice open object for the given app id and pk and passes it to NoticeData.open
     * together with the fixed first argument.
     */
    static HostExample tab(long pk, String appId) {
        return NoticeData.open(7, "{\"form\": \"quo_notice\", \"appId\": \"" + appId + "\", \"pk\": " + pk + "}");
    }

    /**
     * Renders each row of the named entry as the texts of the listed columns joined by single
     * spaces; for example, seq 1, supplier 20 and replystatus 3 give "1 20 3". The separator is
     * left out after the column whose name equals the last one.
     */
    private static List<String> rows(FormView v, String entry, String... cols) {
        List<String> l = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity(entry)) {
            StringBuilder s = new StringBuilder();
            for (String c : cols) {
                s.append(FormView.text(r.get(c))).append(c.equals(cols[cols.length - 1]) ? "" : " ");
            }
            l.add(s.toString());
        }
        return l;
    }

    @Test
    void tabKeepsOnlyTheUsersSuppliersAndMarksThemInTheStore() {
        FormView v = tab(300, "quo").view();
        // The view keeps only suppliers 20 and 21, numbered 1 and 2, while the stored record below
        // still holds supplier 22.
        assertEquals("[1 20 3, 2 21 3]", rows(v, "entryentity", "seq", "supplier", "replystatus").toString());
        assertTrue(v.getModel().getEntryEntity("replyentity").isEmpty());
        assertTrue(v.isVisible("replybutton") && v.isVisible("reply_info"));

        // The stored entry is read directly, so status 3 must also have been saved for both kept
        // suppliers, while supplier 22 keeps status 1.
        List<String> stored = new ArrayList<>();
        for (DynamicObject r : Store.find("quo_notice", 300L).getDynamicObjectCollection("entryentity")) {
            stored.add(FormView.text(r.get("supplier")) + " " + r.get("replystatus"));
        }
        assertEquals("[20 3, 21 3, 22 1]", stored.toString());
    }

    @Test
    void replyControlsHideOrRefuse() {
        // Opened under app tnd, both reply controls are hidden and the stored first row keeps
        // status 1, unlike the quo case in the first test.
        FormView v = tab(300, "tnd").view();
        assertFalse(v.isVisible("replybutton") || v.isVisible("reply_info"));
        assertEquals("1", Store.find("quo_notice", 300L).getDynamicObjectCollection("entryentity").get(0)
            .get("replystatus"));
        v = tab(302, "quo").view();
        assertFalse(v.isVisible("replybutton") || v.isVisible("reply_info"));

        // On notice 301 the click on reply is refused with an error, and no child page is opened.
        HostExample h = tab(301, "quo");
        assertTrue(h.step("{\"click\": \"replybutton\"}").contains("error: 当前公告目前不是可答复状态。"));
        assertTrue(h.view().getChildren().isEmpty());

        // Notice 306 already has a reply row for supplier 20, so reply_info stays visible while
        // the reply button is hidden.
        v = tab(306, "quo").view();
        assertEquals("[1 20]", rows(v, "replyentity", "seq", "supplier1").toString());
        assertFalse(v.isVisible("replybutton"));
        assertTrue(v.isVisible("reply_info"));
    }
}
