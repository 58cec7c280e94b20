// Stand-in for the host platform's DataSet: query rows read once, front to back.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    // expr: the text of QFilter.tryConvertToAlgoExpression().
    DataSet filter(String expr);

    int count(String field, boolean distinct);

    RowMeta getRowMeta();

    @Override
    void close();
}
