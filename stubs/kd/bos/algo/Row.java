// Stand-in for the host platform's Row: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    String getString(String field);

    Object get(String field);
}
