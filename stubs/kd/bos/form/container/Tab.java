// Stand-in for the host platform's Tab: its pages (metadata "pages", the first active) and select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public String getCurrentTab() {
        if (currentTab == null && meta.has("pages") && !meta.getJSONArray("pages").isEmpty()) {
            currentTab = meta.getJSONArray("pages").getString(0);
        }
        return currentTab;
    }

    /** Activating another page tells the listeners, as the client does when the page changes. */
    public void activeTab(String tabPageKey) {
        if (tabPageKey.equals(getCurrentTab())) {
            return;
        }
        currentTab = tabPageKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this));
        }
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public String toString() {
        return getCurrentTab();
    }
}
