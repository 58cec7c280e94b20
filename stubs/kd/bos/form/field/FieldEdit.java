// Stand-in for the host platform's FieldEdit: the editor control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return getKey();
    }

    public void setVisible(String key, boolean visible) {
        view.setVisible(visible, key);
    }
}
