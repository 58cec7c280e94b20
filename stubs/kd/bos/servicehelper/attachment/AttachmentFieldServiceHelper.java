// Stand-in for the host platform's AttachmentFieldServiceHelper: temporary uploads and bd_attachment records.
package kd.bos.servicehelper.attachment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

public class AttachmentFieldServiceHelper {
    private static final Map<String, Boolean> TEMP_FILES = new ConcurrentHashMap<>();

    /** The host registers a temporary upload (expired = the temp file is gone). */
    public static void putTempFile(String tempUrl, boolean expired) {
        TEMP_FILES.put(tempUrl, expired);
    }

    public static String saveTempToFileService(String tempUrl, Object attPk, String name) {
        Boolean expired = TEMP_FILES.get(tempUrl);
        if (expired == null || expired) {
            throw new KDException("temporary file missing or expired: " + tempUrl);
        }
        TEMP_FILES.remove(tempUrl);
        return "/attachment/" + attPk + "/" + name;
    }

    /** Deletes the entity's attachment-field rows with these pks (the host's rows of table) and their bd_attachment. */
    public static void removeAttachmentsByAttPkIds(String entity, String table, Object[] attPkIds) {
        Set<String> ids = new HashSet<>();
        for (Object pk : attPkIds) {
            ids.add(String.valueOf(pk));
        }
        Set<String> files = new HashSet<>();
        for (DynamicObject record : Store.table(entity)) {
            removeRows(record, ids, files);
        }
        Store.table("bd_attachment").removeIf(r -> files.contains(String.valueOf(r.getPkValue())));
    }

    private static void removeRows(DynamicObject obj, Set<String> ids, Set<String> files) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof AttachmentProp) {
                obj.getDynamicObjectCollection(p.getName()).removeIf(row -> ids.contains(String.valueOf(row.getPkValue()))
                    && files.add(String.valueOf(row.get("fbasedataid_id"))));
            } else if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    removeRows(row, ids, files);
                }
            }
        }
    }
}
