// Stand-in for the host platform's database: in-memory tables of records, and the path and compare
// rules that QFilter and the query services share.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class Store {
    private static final long FIRST_ID = 100000L;
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = FIRST_ID;

    public static synchronized void clear() {
        TABLES.clear();
        lastId = FIRST_ID;
    }

    // The live records of the entity's table.
    public static synchronized List<DynamicObject> table(String entityId) {
        String table = EntityMetadataCache.getDataEntityType(entityId).getTableName();
        List<DynamicObject> records = TABLES.get(table);
        if (records == null) {
            records = new ArrayList<>();
            TABLES.put(table, records);
        }
        return records;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static DynamicObject find(String entityId, Object pk) {
        for (DynamicObject record : table(entityId)) {
            if (compare(record.getPkValue(), pk) == 0) {
                return record;
            }
        }
        return null;
    }

    // A record from JSON: fields converted by their properties, entries as arrays of rows, base data by pk.
    public static DynamicObject fromJson(String entityId, JSONObject json) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
        fill(record, json);
        return record;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object v = json.get(key);
            if (obj.getDynamicObjectType().getProperty(key) instanceof EntryProp && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    if (item instanceof JSONObject) {
                        fill(row, (JSONObject) item);
                    } else {
                        row.set("fbasedataid", item);
                    }
                }
            } else if (v instanceof JSONNull) {
                obj.set(key, null);
            } else if (v instanceof JSONObject) {
                obj.set(key, ((JSONObject) v).opt("id"));
            } else {
                obj.set(key, v);
            }
        }
    }

    // Stores the record as is (replacing one with the same id); new records and rows get ids.
    public static synchronized void add(String entityId, DynamicObject record) {
        // Keeps the caller's object itself rather than a copy, so later changes to that object
        // reach the table without another save, unlike the platform, which writes a snapshot to
        // its database.
        assignIds(record);
        List<DynamicObject> records = table(entityId);
        for (int i = 0; i < records.size(); i++) {
            if (compare(records.get(i).getPkValue(), record.getPkValue()) == 0) {
                records.set(i, record);
                return;
            }
        }
        records.add(record);
    }

    // Ids for the record and entry rows that have none; seq for rows without one.
    public static synchronized void assignIds(DynamicObject record) {
        long id = record.getLong("id");
        if (id == 0) {
            record.set("id", newId());
        } else {
            lastId = Math.max(lastId, id);
        }
        for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    assignIds(row);
                    if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                }
            }
        }
    }

    // A deep copy in the given type (entries copied, base data taken fresh from the store).
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (src.getDynamicObjectType().getProperty(name) == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, itemType));
                }
            } else if (p instanceof BasedataProp) {
                dst.set(name, live((BasedataProp) p, src.get(name)));
            } else {
                dst.set(name, src.get(name));
            }
        }
        return dst;
    }

    private static Object live(BasedataProp p, Object ref) {
        if (ref instanceof DynamicObject) {
            DynamicObject found = find(p.getBaseEntityId(), ((DynamicObject) ref).getPkValue());
            return found != null ? found : ref;
        }
        return ref;
    }

    public static boolean matches(QFilter[] filters, DynamicObject record) {
        Set<String> entries = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.entries(record.getDynamicObjectType(), entries);
                }
            }
        }
        for (Map<String, DynamicObject> rows : combinations(record, entries)) {
            if (matches(filters, record, rows)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matches(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Every choice of one row per entry (null for an empty entry): the joined rows of a query.
    public static List<Map<String, DynamicObject>> combinations(DynamicObject record, Collection<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<String, DynamicObject>());
        for (String entry : entries) {
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> chosen : result) {
                // An empty entry still yields one joined row with null for it, as the platform's
                // query left-joins entry rows.
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(chosen);
                    m.put(entry, null);
                    next.add(m);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(chosen);
                    m.put(entry, row);
                    next.add(m);
                }
            }
            result = next;
        }
        return result;
    }

    // Adds the entry a path starts with, if it starts with one.
    public static void entryOf(DynamicObjectType type, String path, Set<String> into) {
        int dot = path.indexOf('.');
        if (dot > 0 && type.getProperty(path) == null && type.getProperty(path.substring(0, dot)) instanceof EntryProp) {
            into.add(path.substring(0, dot));
        }
    }

    // The values a path reaches: through base data, through the bound row of an entry, or through
    // every row of an unbound entry (an empty entry or empty base data gives null).
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        walk(obj, path, rows, out);
        return out;
    }

    private static void walk(DynamicObject obj, String path, Map<String, DynamicObject> rows, List<Object> out) {
        DynamicObjectType type = obj.getDynamicObjectType();
        int dot = path.indexOf('.');
        if (dot < 0 || type.getProperty(path) != null) {
            out.add(obj.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty p = type.getProperty(head);
        if (p instanceof EntryProp) {
            if (rows != null && rows.containsKey(head)) {
                DynamicObject row = rows.get(head);
                if (row == null) {
                    out.add(null);
                } else {
                    walk(row, rest, null, out);
                }
                return;
            }
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(head);
            if (coll.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : coll) {
                walk(row, rest, null, out);
            }
        } else if (p instanceof BasedataProp) {
            Object ref = live((BasedataProp) p, obj.get(head));
            if (ref == null) {
                out.add(null);
            } else {
                walk((DynamicObject) ref, rest, null, out);
            }
        } else {
            out.add(obj.get(path));
        }
    }

    // The comparable form of a value: base data gives its pk, texts their string.
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        if (v instanceof LocaleString || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    // Orders values as the database does: null first, numbers by value (also numbers held as text),
    // dates by time, booleans also against "1"/"0", otherwise as text.
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(DynamicProperty.toBool(a), DynamicProperty.toBool(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
            }
            if (a instanceof Number || b instanceof Number) {
                BigDecimal da = DynamicProperty.toDecimal(a);
                BigDecimal db = DynamicProperty.toDecimal(b);
                if (da != null && db != null) {
                    return da.compareTo(db);
                }
            }
        } catch (KDException e) {
            // not comparable as such: compare as text
        }
        return a.toString().compareTo(b.toString());
    }
}
