package kd.scm.quo.formplugin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.Store;

class QuoAnnouncementReplyPluginTest {

    private static DynamicObjectCollection storedReplies() {
        return Store.find("quo_notice", 300L).getDynamicObjectCollection("replyentity");
    }

    @Test
    void affirmSavesTheReplyWithItsAttachmentAndTheTabShowsIt() {
        HostExample h = QuoNoticeReplyPluginTest.tab(300, "quo");
        h.step("{\"click\": \"replybutton\"}");
        FormView d = h.view().getChildren().get(0);
        assertEquals("300", String.valueOf(d.getFormShowParameter().getCustomParams().get("billId")));
        assertEquals(Arrays.asList("20", "7", "2024-06-03 09:30:00"), Arrays.asList(
            FormView.text(d.getModel().getValue("supplier")), FormView.text(d.getModel().getValue("replyname")),
            FormView.text(d.getModel().getValue("replytime"))));
        assertEquals(Arrays.asList(20L, 21L), d.f7("supplier"));

        h.step("{\"child\": true, \"setValue\": \"replytext\", \"value\": \"will quote\"}");
        h.step("{\"child\": true, \"upload\": \"spec.pdf\", \"control\": \"attachment\"}");
        String shown = h.step("{\"child\": true, \"click\": \"btnok\"}");
        assertTrue(shown.contains("message: 答复成功。") && d.isClosed(), shown);

        DynamicObject reply = storedReplies().get(1);
        assertEquals("20 7 will quote 2024-06-03 09:30:00 2", FormView.text(reply.get("supplier1")) + " "
            + FormView.text(reply.get("replyname")) + " " + reply.get("replytext") + " "
            + FormView.text(reply.get("replytime")) + " " + reply.get("seq"));
        DynamicObject att = reply.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        DynamicObject kept = Store.find("bd_attachment", att.getPkValue());
        for (DynamicObject a : new DynamicObject[] {att, kept}) {
            assertFalse(a.getString("url").contains("tempfile/download.do"), a.getString("url"));
            assertEquals("1 ", a.getInt("tempfile") + " " + a.getString("pageid"));
        }

        FormView tab = h.view();
        assertEquals(1, tab.getModel().getEntryEntity("replyentity").size());
        assertEquals(20L, tab.getModel().getEntryEntity("replyentity").get(0).getDynamicObject("supplier1").getPkValue());
        assertTrue(tab.isVisible("replybutton"));
    }

    @Test
    void affirmRefusesWhileUploadingOrIncompleteOrExpired() {
        HostExample h = NoticeData.open(7, "{\"form\": \"quo_notice_reply\", \"params\": {\"billId\": 300}}");
        FormView d = h.view();
        d.getPageCache().put("UploadingAtt" + d.getPageId(), "[{\"name\": \"big.zip\"}]");
        assertTrue(h.step("{\"click\": \"btnok\"}").contains("tip: 附件上传中，请稍后再试。"));
        d.getPageCache().remove("UploadingAtt" + d.getPageId());

        // no reply typed: the text field is empty, not missing
        assertTrue(h.step("{\"click\": \"btnok\"}").contains("message: 答复说明不能为空。"));
        h.step("{\"setValue\": \"replytext\", \"value\": \"ok\"}");
        h.step("{\"setValue\": \"supplier\", \"value\": null}");
        assertTrue(h.step("{\"click\": \"btnok\"}").contains("message: 企业名称不能为空。"));
        h.step("{\"setValue\": \"supplier\", \"value\": 21}");
        h.step("{\"upload\": \"old.pdf\", \"control\": \"attachment\", \"expired\": true}");
        assertTrue(h.step("{\"click\": \"btnok\"}").contains("message: 附件已失效，请重新上传。"));

        assertFalse(d.isClosed());
        assertEquals(1, storedReplies().size());
        assertTrue(Store.table("bd_attachment").get(0).getString("url").contains("tempfile/download.do"));
    }
}
