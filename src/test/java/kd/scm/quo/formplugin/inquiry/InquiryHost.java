package kd.scm.quo.formplugin.inquiry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import net.sf.json.JSONObject;

/** The inquiries of stubs/example/inquiry.json (now 2024-06-03), opened for another user, partner or form. */
final class InquiryHost {

    private InquiryHost() {
    }

    /** Loads the example's records for user and partner and opens the form described by open (scenario syntax). */
    static HostExample open(String open, long user, long partner) {
        HostExample h = new HostExample();
        h.load(scenario(open, user, partner));
        h.open();
        return h;
    }

    static HostExample open(String open) {
        return open(open, 7, 50);
    }

    /** The inquiry list opened with this filter set by the user. */
    static FormView list(QFilter filter, long user, long partner) {
        new HostExample().load(scenario("{}", user, partner));
        return list(filter);
    }

    /** The inquiry list opened with this filter on the records already loaded. */
    static FormView list(QFilter filter) {
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId("quo_inquiry");
        lp.getListFilterParameter().getQFilters().add(filter);
        return FormView.open(lp, null);
    }

    /** The billno of the inquiry list's rows when the user sets this filter. */
    static List<String> listRows(QFilter filter, long user, long partner) {
        return billNos(list(filter, user, partner));
    }

    static List<String> billNos(FormView list) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject row : list.getListRows()) {
            nos.add(row.getString("billno"));
        }
        return nos;
    }

    private static String scenario(String open, long user, long partner) {
        try {
            JSONObject s = JSONObject.fromObject(new String(Files.readAllBytes(Paths.get("stubs/example/inquiry.json")),
                StandardCharsets.UTF_8));
            s.put("user", user);
            s.put("bizPartner", partner);
            s.put("open", JSONObject.fromObject(open));
            return s.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
