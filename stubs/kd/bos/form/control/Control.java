// Stand-in for the host platform's Control: a control of a page, known by key (base of the control stand-ins).
package kd.bos.form.control;

import kd.bos.form.FormView;
import net.sf.json.JSONObject;

public class Control {
    protected FormView view;
    protected String key;
    protected JSONObject meta;

    /** Called by the view when it creates the control from the form's metadata. */
    public void init(FormView view, String key, JSONObject meta) {
        this.view = view;
        this.key = key;
        this.meta = meta == null ? new JSONObject() : meta;
    }

    public String getKey() {
        return key;
    }
}
