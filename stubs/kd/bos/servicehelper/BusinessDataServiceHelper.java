// Stand-in for the host platform's BusinessDataServiceHelper: loads copies of whole records from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = new ArrayList<>();
        // selectFields is ignored and every field is copied, whereas the platform loads only the
        // fields selected.
        for (DynamicObject record : new ArrayList<>(Store.table(entity))) {
            if (Store.matches(filters, record)) {
                found.add(Store.copy(record, type));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    // null when there is no record with that pk.
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = Store.find(entity, pk);
        return record == null ? null : Store.copy(record, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * There is no cache here: each pk is copied afresh from the store, so calls never share an
     * object.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, entity);
            if (record != null) {
                found.put(record.getPkValue(), record);
            }
        }
        return found;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
