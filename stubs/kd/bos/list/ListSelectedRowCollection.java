// Stand-in for the host platform's ListSelectedRowCollection: the rows selected in a list.
package kd.bos.list;

public class ListSelectedRowCollection {
    private final Object[] pks;

    public ListSelectedRowCollection(Object[] pks) {
        this.pks = pks;
    }

    public Object[] getPrimaryKeyValues() {
        return pks.clone();
    }
}
