// Stand-in for the vendor's soucore QuoteCostModelEdit: the quote cost-model bill plug-in (no behaviour the app calls).
package kd.scm.soucore.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

public class QuoteCostModelEdit extends AbstractBillPlugIn {
}
