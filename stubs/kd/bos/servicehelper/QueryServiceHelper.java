// Stand-in for the host platform's QueryServiceHelper: flat rows of the head joined with the rows of every
// entry named in the select, the filters or the order; columns named by path or alias.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        return new ListDataSet(query(entity, selectFields, filters, orderBy, top));
    }

    // Distinct pks of the matching records in the given order.
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderOrField, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderOrField, -1)) {
            Object pk = row.get("id");
            if (!pks.contains(pk)) {
                pks.add(pk);
                if (top > 0 && pks.size() == top) {
                    break;
                }
            }
        }
        return pks;
    }

    // orderBy: "a desc,b"; top <= 0: all rows.
    private static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String name = parts[parts.length - 1];
            columns.add(new String[] {parts[0], name});
            // A select field the entity lacks only gives a null column here, where the platform's
            // query rejects it.
            if (rowType.getProperty(name) == null) {
                rowType.addProperty(new DynamicProperty(name, name));
            }
            Store.entryOf(type, parts[0], entries);
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    orders.add(parts);
                    Store.entryOf(type, parts[0], entries);
                }
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.entries(type, entries);
                }
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject record : new ArrayList<>(Store.table(entity))) {
            for (Map<String, DynamicObject> rows : Store.combinations(record, entries)) {
                if (!Store.matches(filters, record, rows)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    row.set(column[1], first(record, column[0], rows));
                }
                Object[] keys = new Object[orders.size()];
                for (int i = 0; i < keys.length; i++) {
                    String path = orders.get(i)[0];
                    keys[i] = rowType.getProperty(path) != null ? row.get(path) : first(record, path, rows);
                }
                found.add(new Object[] {row, keys});
            }
        }
        final List<String[]> order = orders;
        found.sort((x, y) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = Store.compare(((Object[]) x[1])[i], ((Object[]) y[1])[i]);
                if (c != 0) {
                    String[] item = order.get(i);
                    return item.length > 1 && "desc".equalsIgnoreCase(item[1]) ? -c : c;
                }
            }
            return 0;
        });
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            if (top > 0 && result.size() == top) {
                break;
            }
            result.add((DynamicObject) f[0]);
        }
        return result;
    }

    private static Object first(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        List<Object> values = Store.values(record, path, rows);
        return values.isEmpty() ? null : Store.plain(values.get(0));
    }
}
