// Stand-in for the host platform's DataSet implementation: rows held in a list.
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class ListDataSet implements DataSet {
    private final DynamicObjectCollection rows;
    private int next;

    public ListDataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        final DynamicObject row = rows.get(next++);
        return new Row() {
            public String getString(String field) {
                return row.getString(field);
            }

            public Object get(String field) {
                return row.get(field);
            }
        };
    }

    // The rows not read yet; reads them all.
    public DynamicObjectCollection rest() {
        DynamicObjectCollection rest = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        while (hasNext()) {
            rest.add(rows.get(next++));
        }
        return rest;
    }

    public DataSet filter(String expr) {
        QFilter filter = QFilter.fromAlgoExpression(expr);
        DynamicObjectCollection kept = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rest()) {
            if (filter.test(row)) {
                kept.add(row);
            }
        }
        return new ListDataSet(kept);
    }

    // Rows (distinct values) of the field among the rows not read yet.
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - next;
        }
        Set<Object> seen = new HashSet<>();
        for (int i = next; i < rows.size(); i++) {
            seen.add(rows.get(i).get(field));
        }
        return seen.size();
    }

    public RowMeta getRowMeta() {
        final String[] names = new String[rows.getDynamicObjectType().getProperties().size()];
        int i = 0;
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            names[i++] = p.getName();
        }
        return new RowMeta() {
            public String[] getFieldNames() {
                return names;
            }
        };
    }

    public void close() {
        next = rows.size();
    }

    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }
}
