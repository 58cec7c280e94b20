// Stand-in for the host platform's MainEntityType: an entity or form built from metadata/<id>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import net.sf.json.JSONObject;

public class MainEntityType extends EntityType {
    private final JSONObject meta;
    private final String tableName;

    public MainEntityType(String name, JSONObject meta, String tableName) {
        super(name);
        this.meta = meta;
        this.tableName = tableName;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public String getTableName() {
        return tableName;
    }

    // A head field, else a field of an entry.
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (EntityType entry : getAllEntities().values()) {
            if (entry != this && entry.getProperties().containsKey(name)) {
                return entry.getProperties().get(name);
            }
        }
        return null;
    }

    // This entity and its entries by key.
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && !(p instanceof AttachmentProp)) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return all;
    }
}
