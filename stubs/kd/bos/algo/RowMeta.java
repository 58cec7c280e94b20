// Stand-in for the host platform's RowMeta: the column names of a DataSet.
package kd.bos.algo;

public interface RowMeta {
    String[] getFieldNames();
}
