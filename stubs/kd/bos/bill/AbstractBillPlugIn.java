// Stand-in for the host platform's bill plug-in base: a form plug-in that also hears afterLoadData.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterLoadData(EventObject e) {
    }
}
