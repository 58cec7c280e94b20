// Stand-in for the host platform's BasedataProp: a reference to a record of a base data entity.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityProperty getNumbProp() {
        return EntityMetadataCache.getDataEntityType(baseEntityId).getProperty("number");
    }

    public IDataEntityProperty getDispProp() {
        return EntityMetadataCache.getDataEntityType(baseEntityId).getProperty("name");
    }

    // A pk becomes the referenced record (or an object with only that id when the store lacks it);
    // an empty pk (null, 0, "") clears the field.
    @Override
    public Object convert(Object raw) {
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        BigDecimal d = toDecimal(raw);
        if (d == null || d.signum() == 0) {
            return null;
        }
        Long pk = d.longValue();
        DynamicObject found = Store.find(baseEntityId, pk);
        if (found != null) {
            return found;
        }
        DynamicObject empty = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntityId));
        empty.set("id", pk);
        return empty;
    }
}
