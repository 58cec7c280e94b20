// Stand-in for the host platform's BillList: the grid of a list view and its selected rows.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private Object[] selected = new Object[0];

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    /** The host selects rows by primary key. */
    public void select(Object[] pks) {
        selected = pks.clone();
    }
}
