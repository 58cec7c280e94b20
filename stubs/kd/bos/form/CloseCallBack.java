// Stand-in for the host platform's CloseCallBack: which plug-in hears closedCallBack, and its action id.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final String pluginName;
    private final String actionId;

    public CloseCallBack(String pluginName, String actionId) {
        this.pluginName = pluginName;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin instanceof AbstractFormPlugin ? ((AbstractFormPlugin) plugin).getPluginName()
            : plugin.getClass().getName(), actionId);
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getActionId() {
        return actionId;
    }
}
