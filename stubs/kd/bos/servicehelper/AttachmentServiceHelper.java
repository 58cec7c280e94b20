// Stand-in for the host platform's AttachmentServiceHelper: attachment-panel files from bos_attachment records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
        boolean enableTempAccess) {
        List<Map<String, Object>> list = new ArrayList<>();
        // enableTempAccess is ignored and urls come back as stored, while the platform can grant
        // temporary access to them.
        for (DynamicObject r : QueryServiceHelper.query("bos_attachment", "id,name,url,size,createdate",
            new QFilter[] {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                new QFilter("fattachmentpanel", "=", attachKey)})) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", r.get("id"));
            m.put("name", r.getString("name"));
            m.put("url", r.getString("url"));
            m.put("size", r.getLong("size"));
            m.put("createdate", r.getDate("createdate") == null ? null : r.getDate("createdate").getTime());
            list.add(m);
        }
        return list;
    }
}
