// Stand-in for the vendor's soucore QuoteLadderPriceEditPlugin: the ladder-price bill plug-in (no behaviour the app calls).
package kd.scm.soucore.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

public class QuoteLadderPriceEditPlugin extends AbstractBillPlugIn {
}
