// Stand-in for the host platform's AttachmentPanel: the attachments of the page's bill under this panel key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> data;

    public void bindData(List<Map<String, Object>> attachments) {
        data = attachments;
    }

    public List<Map<String, Object>> getAttachmentData() {
        if (data == null) {
            Object pk = view.getModel().getDataEntity().getPkValue();
            data = AttachmentServiceHelper.getAttachments(view.getFormShowParameter().getFormId(), String.valueOf(pk),
                key, false);
        }
        return new ArrayList<>(data);
    }

    @Override
    public String toString() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> m : getAttachmentData()) {
            names.add(m.get("name"));
        }
        return names.toString();
    }
}
