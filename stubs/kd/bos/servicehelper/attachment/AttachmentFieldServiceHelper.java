// Stand-in for the host platform's AttachmentFieldServiceHelper: temporary uploads and bd_attachment records.
package kd.bos.servicehelper.attachment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

    public static void removeAttachmentsByAttPkIds(String entity, String table, Object[] attPkIds) {
        Set<String> ids = new HashSet<>();
        for (Object pk : attPkIds) {
            ids.add(String.valueOf(pk));
        }
        Store.table("bd_attachment").removeIf(r -> ids.contains(String.valueOf(r.getPkValue())));
    }
}
