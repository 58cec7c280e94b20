package kd.scm.quo.formplugin.list;

import kd.bos.mvc.list.ListDataProvider;

/**
 * Rows of the bid bill list: the host's rows of the filtered bills, one per bill (the supplier
 * filter on supquoentry does not repeat a bill).
 */
public class QuoBidListDataProvider extends ListDataProvider {
}
