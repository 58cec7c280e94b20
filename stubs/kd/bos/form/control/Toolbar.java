// Stand-in for the host platform's Toolbar: its items (each runs an operation) and upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Toolbar extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The operation an item runs: metadata "items" is a list of item keys (item = operation) or a map item -> operation. */
    public String getOperationKey(String itemKey) {
        Object items = meta.get("items");
        if (items instanceof JSONArray && ((JSONArray) items).contains(itemKey)) {
            return itemKey;
        }
        if (items instanceof JSONObject && ((JSONObject) items).containsKey(itemKey)) {
            return ((JSONObject) items).optString(itemKey, null);
        }
        return null;
    }

    /** The host uploads files through this toolbar. */
    public void upload(Object[] urls) {
        UploadEvent e = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.upload(e);
        }
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterUpload(e);
        }
    }
}
