// Stand-in for the vendor's AbstractQuoFormPlugin: common base of the quote app's form plug-ins (adds nothing to the host's).
package kd.scm.common.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractQuoFormPlugin extends AbstractFormPlugin {
}
