package kd.scm.quo.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the supplier-side quotation lists (inquiry, quote, bid bill). The host's list hooks
 * (setFilter, beforeCreateListDataProvider, beforeShowBill) add nothing common here: each list
 * adds its own filters and data provider.
 */
public class QuoCoreListPlugin extends AbstractListPlugin {
}
