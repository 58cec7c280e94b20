// Stand-in for the host platform's TabSelectEvent: a tab page was activated.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    public TabSelectEvent(Object source) {
        super(source);
    }
}
