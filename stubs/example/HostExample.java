// Plays the host platform for the example: loads a scenario into the stand-in host, opens a form as the host does
// (its plug-ins from the metadata) and performs the scenario's steps, printing what the page shows after each.
//
// Command line: mvn -q -B compile exec:java -Dexec.args=stubs/example/quotequery.json
// Java API (tests): HostExample h = new HostExample(); h.load(json); FormView v = h.open(); h.step(stepJson) -> what
//   the step showed; h.output() = everything shown so far.
// Scenario: {"records": {entityId: [record, ...]}, "user": id, "bizPartner": id, "ip": "...",
//   "now": "yyyy-MM-dd HH:mm:ss", "settings": {key: value},
//   "open": {"form": id, "list": bool, "pk": pk, "params": {...}, "appId": id, "parentForm": id (opened first),
//            "filters": [[field, cp, value], ...] (list)},
//   "steps": [step, ...]}
// Steps: {"setValue": key, "value": v, "row": n} {"click": itemKey} {"op": key} {"cellClick": field, "row": n, "grid": key}
//   {"rowClick": grid, "row": n} {"treeNode": id, "tree": key} {"hyperlink": field, "row": n, "grid": key}
//   {"select": [rows] (a list: [pks]), "grid": key} {"showBill": pk} (list) {"f7": field} {"countdownEnd": key}
//   {"upload": path ("@url": the file the page last opened), "control": key, "row": n, "expired": bool}
//   {"confirm": "Yes"|"No"} {"close": true} {"tab": pageKey, "control": tabKey} {"now": "yyyy-MM-dd HH:mm:ss"} (the clock)
//   {"print": ["field", "entry:key[:col,col]", "label:key", "rows[:col,col]", "visible:key", "enable:key", "cache:key",
//                      "viewstatus" (the view's status and whether its data changed),
//                      "stored:entity:pk[:entry[:col,col]]" (a record, or its entry rows, as the store holds it)]}
//   "now" and "print" may also ride on any step; "child": true acts on the newest open child page.
package example;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class HostExample {
    private JSONObject scenario;
    private FormView view;
    private final StringBuilder out = new StringBuilder();
    private int seen;

    public static void main(String[] args) throws IOException {
        HostExample h = new HostExample();
        h.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        h.open();
        int printed = 0;
        for (Object s : h.scenario.optJSONArray("steps") == null ? new JSONArray() : h.scenario.getJSONArray("steps")) {
            try {
                h.step((JSONObject) s);
            } catch (KDException e) {
                // The host shows a business error raised by a plug-in as an error message, after what the step showed.
                h.output();
                h.out.append("  error: ").append(e.getMessage()).append('\n');
            }
            System.out.print(h.output().substring(printed));
            printed = h.output().length();
        }
        System.out.print(h.output().substring(printed));
    }

    /** Fresh store, context, clock and settings from the scenario. */
    public void load(String json) {
        scenario = JSONObject.fromObject(json);
        Store.clear();
        RequestContext.reset();
        ((PageCache) PageCache.app()).clear();
        JSONObject records = scenario.optJSONObject("records");
        for (Object entity : records == null || records.isNullObject() ? new ArrayList<>() : records.keySet()) {
            for (Object r : records.getJSONArray((String) entity)) {
                Store.add((String) entity, Store.fromJson((String) entity, (JSONObject) r));
            }
        }
        RequestContext.get().setCurrUserId(scenario.optLong("user"));
        RequestContext.get().setBizPartnerId(scenario.has("bizPartner") ? scenario.getLong("bizPartner") : null);
        RequestContext.get().setLoginIP(scenario.optString("ip", null));
        TimeServiceHelper.setNow(scenario.has("now") ? DynamicProperty.toDate(scenario.getString("now")) : null);
        JSONObject settings = scenario.optJSONObject("settings");
        for (Object k : settings == null || settings.isNullObject() ? new ArrayList<>() : settings.keySet()) {
            RequestContext.setSetting((String) k, settings.getString((String) k));
        }
    }

    /** Opens the scenario's form (as a child of "parentForm" when given). */
    public FormView open() {
        JSONObject o = scenario.getJSONObject("open");
        String form = o.getString("form");
        String appId = o.optString("appId", null);
        FormView parent = null;
        if (o.has("parentForm")) {
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(o.getString("parentForm"));
            pp.setAppId(appId);
            parent = FormView.open(pp, null);
        }
        FormShowParameter p;
        if (o.optBoolean("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(form);
            for (Object f : o.optJSONArray("filters") == null ? new JSONArray() : o.getJSONArray("filters")) {
                JSONArray a = (JSONArray) f;
                lp.getListFilterParameter().getQFilters().add(new QFilter(a.getString(0), a.getString(1), value(a.get(2))));
            }
            p = lp;
        } else if (o.has("pk")) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(value(o.get("pk")));
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        if (!(p instanceof ListShowParameter)) {
            p.setFormId(form);
        }
        p.setAppId(appId);
        JSONObject params = o.optJSONObject("params");
        for (Object k : params == null || params.isNullObject() ? new ArrayList<>() : params.keySet()) {
            p.setCustomParam((String) k, value(params.get(k)));
        }
        out.append("> open ").append(form).append(o.optBoolean("list") ? " list" : "").append(parent == null ? "" : " as child of " + parent.getFormShowParameter()
            .getFormId()).append('\n');
        view = FormView.open(p, parent);
        return view;
    }

    public String step(String json) {
        return step(JSONObject.fromObject(json));
    }

    /** Performs one step and returns what it showed. */
    public String step(JSONObject s) {
        int start = output().length();
        out.append("> ").append(s).append('\n');
        FormView v = view;
        if (s.optBoolean("child")) {
            while (!v.getChildren().isEmpty()) {
                v = v.getChildren().get(v.getChildren().size() - 1);
            }
        }
        if (s.has("now")) {
            TimeServiceHelper.setNow(DynamicProperty.toDate(s.getString("now")));
        }
        int row = s.optInt("row", -1);
        if (s.has("setValue")) {
            v.getModel().setValue(s.getString("setValue"), value(s.get("value")), row);
        } else if (s.has("click")) {
            v.click(s.getString("click"));
        } else if (s.has("op")) {
            v.invokeOperation(s.getString("op"));
        } else if (s.has("cellClick")) {
            ((EntryGrid) v.getControl(s.getString("grid"))).clickCell(s.getString("cellClick"), row);
        } else if (s.has("rowClick")) {
            ((EntryGrid) v.getControl(s.getString("rowClick"))).clickRow(row);
        } else if (s.has("treeNode")) {
            ((TreeView) v.getControl(s.optString("tree", "treeviewap"))).clickNode(s.getString("treeNode"));
        } else if (s.has("hyperlink")) {
            ((EntryGrid) v.getControl(s.getString("grid"))).clickHyperLink(s.getString("hyperlink"), row);
        } else if (s.has("select")) {
            select(v, s);
        } else if (s.has("showBill")) {
            v.showBill(value(s.get("showBill")));
        } else if (s.has("f7")) {
            v.f7(s.getString("f7"));
        } else if (s.has("countdownEnd")) {
            ((CountDown) v.getControl(s.getString("countdownEnd"))).end();
        } else if (s.has("upload")) {
            upload(v, "@url".equals(s.getString("upload")) ? lastUrl(v) : s.getString("upload"), s.getString("control"), row,
                s.optBoolean("expired"));
        } else if (s.has("tab")) {
            ((Tab) v.getControl(s.getString("control"))).activeTab(s.getString("tab"));
        } else if (s.has("confirm")) {
            v.answer(MessageBoxResult.valueOf(s.getString("confirm")));
        } else if (s.has("close")) {
            v.close();
        }
        if (s.has("print")) {
            for (Object spec : s.getJSONArray("print")) {
                print(v, spec.toString());
            }
        }
        return output().substring(start);
    }

    /** Everything shown so far: the steps and, indented, what the pages recorded. */
    public String output() {
        List<String> log = view == null ? new ArrayList<>() : view.getLog();
        for (; seen < log.size(); seen++) {
            out.append("  ").append(log.get(seen)).append('\n');
        }
        return out.toString();
    }

    public FormView view() {
        return view;
    }

    private static void select(FormView v, JSONObject s) {
        JSONArray sel = s.getJSONArray("select");
        Object grid = v.getControl(s.optString("grid", "billlistap"));
        if (grid instanceof BillList) {
            ((BillList) grid).select(((List<?>) value(sel)).toArray());
        } else {
            int[] rows = new int[sel.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = sel.getInt(i);
            }
            ((EntryGrid) grid).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        }
    }

    private static String lastUrl(FormView v) {
        String url = null;
        for (String line : v.getLog()) {
            url = line.startsWith("url opened: ") ? line.substring("url opened: ".length()) : url;
        }
        return url;
    }

    /** Through a toolbar: its upload listeners; into an attachment field: a temporary bd_attachment added to it. */
    private static void upload(FormView v, String path, String key, int row, boolean expired) {
        Object control = v.getControl(key);
        if (control instanceof Toolbar) {
            ((Toolbar) control).upload(new Object[] {path});
            return;
        }
        String url = "tempfile/download.do?configKey=redis.serverSession&id=tempfile-" + Store.newId();
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", new File(path).getName());
        att.set("url", url);
        att.set("pageid", v.getPageId());
        att.set("size", new File(path).length());
        att.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {att});
        AttachmentFieldServiceHelper.putTempFile(url, expired);
        DynamicObjectCollection old = (DynamicObjectCollection) v.getModel().getValue(key, row);
        DynamicObjectCollection rows = new DynamicObjectCollection(old.getDynamicObjectType(), null);
        rows.addAll(old);
        rows.addNew().set("fbasedataid", att);
        v.getModel().setValue(key, rows, row);
    }

    private void print(FormView v, String spec) {
        String[] p = spec.split(":");
        List<String> lines = new ArrayList<>();
        if ("rows".equals(p[0]) || "entry".equals(p[0])) {
            List<DynamicObject> rows = "rows".equals(p[0]) ? v.getListRows() : v.getModel().getEntryEntity(p[1]);
            String cols = p.length > ("rows".equals(p[0]) ? 1 : 2) ? p[p.length - 1] : null;
            rows(lines, "rows".equals(p[0]) ? "row" : p[1], rows, cols);
        } else if ("stored".equals(p[0])) {
            DynamicObject record = Store.find(p[1], Long.valueOf(p[2]));
            if (record == null || p.length < 4) {
                lines.add(p[1] + "[" + p[2] + "] " + (record == null ? "not stored" : row(record, null)));
            } else {
                rows(lines, p[3], record.getDynamicObjectCollection(p[3]), p.length > 4 ? p[4] : null);
            }
        } else if ("label".equals(p[0])) {
            lines.add(p[1] + ": " + v.getControl(p[1]));
        } else if ("visible".equals(p[0]) || "enable".equals(p[0])) {
            lines.add(spec + " = " + ("visible".equals(p[0]) ? v.isVisible(p[1]) : v.isEnabled(p[1])));
        } else if ("viewstatus".equals(spec)) {
            lines.add(spec + " = " + v.getStatus() + ", changed " + ((AbstractFormDataModel) v.getModel()).getDataChanged());
        } else if ("cache".equals(p[0])) {
            lines.add(spec + " = " + v.getPageCache().get(p[1]));
        } else {
            lines.add(spec + " = " + FormView.text(v.getModel().getValue(spec)));
        }
        for (String line : lines) {
            v.record(line);
        }
    }

    private static void rows(List<String> lines, String name, List<DynamicObject> rows, String cols) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            lines.add(name + "[" + i + "] " + row(rows.get(i), cols));
        }
    }

    /** A row as {column=value}: the given columns, else its non-empty fields. */
    private static String row(DynamicObject r, String cols) {
        List<String> names = new ArrayList<>();
        if (cols != null) {
            names.addAll(Arrays.asList(cols.split(",")));
        } else {
            for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp) || p instanceof AttachmentProp) {
                    names.add(p.getName());
                }
            }
        }
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names) {
            Object val = r.get(n);
            if (cols != null || val != null && !"".equals(val)) {
                m.put(n, FormView.text(val));
            }
        }
        return m.toString();
    }

    /** A JSON value as the host hands it on: numbers as Long or BigDecimal, null for JSON null. */
    private static Object value(Object v) {
        if (v instanceof JSONNull || v == null) {
            return null;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(value(o));
            }
            return l;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Object k : ((JSONObject) v).keySet()) {
                m.put((String) k, value(((JSONObject) v).get(k)));
            }
            return m;
        }
        return v;
    }
}
