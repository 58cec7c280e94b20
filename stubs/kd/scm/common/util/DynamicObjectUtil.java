// Stand-in for the vendor's DynamicObjectUtil: select lists from entity metadata and plain maps of records.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;

public class DynamicObjectUtil {
    // Every head field of the entity ("id" first; entries left out).
    public static String getSelectfields(String entity, boolean flag) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!isEntry(p) && !fields.contains(p.getName())) {
                fields.add(p.getName());
            }
        }
        return String.join(",", fields);
    }

    // The given list followed by every field of the entry as "entry.field".
    public static String getEntrySelectfields(String selectFields, String entity, String entryKey, boolean flag) {
        StringBuilder sb = new StringBuilder(selectFields == null ? "" : selectFields);
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entity).getProperty(entryKey);
        for (String field : getEntryentityProperties(entry.getDynamicCollectionItemPropertyType())) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entryKey).append('.').append(field);
        }
        return sb.toString();
    }

    public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : entryType.getProperties()) {
            names.add(p.getName().toLowerCase());
        }
        return names;
    }

    public static List<String> getContainerProperties(Container container) {
        return container == null ? new ArrayList<>() : container.getFieldKeys();
    }

    // Column -> value of a flat query row.
    public static Map<String, Object> object2MapByQuery(DynamicObject row) {
        return plainObject2Map(row);
    }

    // Field -> value of a record or row (entries left out).
    public static Map<String, Object> plainObject2Map(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (!isEntry(p)) {
                map.put(p.getName(), row.get(p.getName()));
            }
        }
        return map;
    }

    // An entry of rows (attachment fields are collections too, but count as fields).
    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof EntryProp && !(p instanceof AttachmentProp);
    }

    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
