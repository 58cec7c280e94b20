// Stand-in for the host platform's Container: a panel holding field editors (metadata "fields").
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    public List<String> getFieldKeys() {
        List<String> keys = new ArrayList<>();
        if (meta.has("fields")) {
            for (Object k : meta.getJSONArray("fields")) {
                keys.add(String.valueOf(k));
            }
        }
        return keys;
    }
}
