package kd.scm.quo.formplugin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class QuoNoticeQueryPluginTest {

    private static HostExample view(long user, String how) {
        return NoticeData.open(user, "{\"form\": \"quo_notice_view\", \"appId\": \"quo\", " + how + "}");
    }

    private static FormView child(FormView v) {
        return v.getChildren().get(v.getChildren().size() - 1);
    }

    private static String filters(ListShowParameter p) {
        List<String> l = new ArrayList<>();
        for (QFilter f : p.getListFilterParameter().getQFilters()) {
            l.add(f.getProperty() + "=" + f.getValue());
        }
        return l.toString();
    }

    @Test
    void inquiryNoticeShowsInViewModeAndOpensTheInquiryList() {
        FormView v = view(7, "\"pk\": 300").view();
        assertEquals("Steel", v.getModel().getValue("noticetitle"));
        assertEquals("2024-06-30 18:00:00", FormView.text(v.getModel().getValue("duedate")));
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        assertEquals("<p>quote</p>", String.valueOf((Object) v.getControl("richtexteditor")));
        assertEquals("[spec.pdf]", String.valueOf((Object) v.getControl("attachmentpanel")));
        assertEquals(Arrays.asList("1", "INQ-7", "900"), Arrays.asList(v.getPageCache().get("biztype"),
            v.getPageCache().get("srcbillno"), v.getPageCache().get("srcbillid")));
        assertEquals(OperationStatus.VIEW, v.getStatus());
        assertEquals(false, ((AbstractFormDataModel) v.getModel()).getDataChanged());
        assertEquals(Arrays.asList(true, false, true),
            Arrays.asList(v.isVisible("baritemap"), v.isVisible("srcbaritemap"), v.isVisible("relatednotice")));

        v.invokeOperation("donothing");
        ListShowParameter p = (ListShowParameter) child(v).getFormShowParameter();
        assertEquals("quo_inquiry", p.getBillFormId());
        assertEquals(ShowType.NewWindow, p.getOpenStyle().getShowType());
        assertEquals("INQ-7", p.getCustomParams().get("srcbillno"));
        assertEquals("[]", filters(p));
    }

    @Test
    void buttonsFollowTheNoticeType() {
        String[][] cases = {{"302", "false true false"}, {"305", "false false false"}, {"301", "true false true"}};
        for (String[] c : cases) {
            FormView v = view(7, "\"params\": {\"noticeId\": \"" + c[0] + "\"}, \"pk\": " + c[0]).view();
            assertEquals(c[1], v.isVisible("baritemap") + " " + v.isVisible("srcbaritemap") + " "
                + v.isVisible("relatednotice"), c[0]);
        }
        // opened by the notice id alone: the related notices are still found through its source bill
        assertTrue(view(7, "\"params\": {\"noticeId\": \"300\"}").view().isVisible("relatednotice"));
        assertTrue(view(7, "\"params\": {\"noticeId\": \"999\"}").output()
            .contains("error: 您要读取的数据在系统中不存在，可能已经被删除。"));
    }

    @Test
    void donothingSendsToLoginOrProjectSignUpOrTheFilteredList() {
        String login = "url opened: https://erp.example.com/login.html";
        for (long user : new long[] {8, 9}) {
            HostExample h = view(user, "\"pk\": 300");
            h.step("{\"op\": \"donothing\"}");
            assertTrue(h.output().contains(login), "user " + user);
            assertTrue(h.view().getChildren().isEmpty());
        }
        HostExample h = view(7, "\"pk\": 302");
        assertTrue(h.step("{\"op\": \"donothing\"}").contains("form shown: tnd_apply pk 601 VIEW"));
        assertEquals(601L, child(h.view()).getModel().getDataEntity().getPkValue());
        assertTrue(view(7, "\"pk\": 303").step("{\"op\": \"donothing\"}").contains("tip: 报名已截止，感谢关注。"));
        assertTrue(view(7, "\"pk\": 304").step("{\"op\": \"donothing\"}")
            .contains("message: 未找到对应的寻源项目数据，请联系管理员。"));

        FormView v = view(7, "\"pk\": 305, \"params\": {\"noticeName\": \"quo_bidbill\"}").view();
        v.invokeOperation("donothing");
        ListShowParameter p = (ListShowParameter) child(v).getFormShowParameter();
        assertEquals("quo_bidbill [billno=BID-9]", p.getBillFormId() + " " + filters(p));

        v = view(7, "\"pk\": 300").view();
        v.invokeOperation("relatednotice");
        p = (ListShowParameter) child(v).getFormShowParameter();
        assertEquals("quo_notice [srcbillid=900]", p.getBillFormId() + " " + filters(p));
        assertEquals(2, child(v).getListRows().size());
    }
}
