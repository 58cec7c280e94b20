// Stand-in for the vendor's AbstractQuoBillPlugIn: common base of the quote app's bill plug-ins (adds nothing to the host's).
package kd.scm.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractQuoBillPlugIn extends AbstractBillPlugIn {
}
