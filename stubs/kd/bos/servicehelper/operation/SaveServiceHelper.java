// Stand-in for the host platform's SaveServiceHelper: writes copies of records into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            save(obj.getDataEntityType(), new Object[] {obj});
        }
    }

    // New records and rows get their ids on the given objects too.
    public static void save(DynamicObjectType type, Object[] objs) {
        for (Object o : objs) {
            DynamicObject obj = (DynamicObject) o;
            Store.assignIds(obj);
            Store.add(type.getName(), Store.copy(obj, EntityMetadataCache.getDataEntityType(type.getName())));
        }
    }
}
