// Stand-in for the host platform's EntityMetadataCache: reads metadata/<id>.json from the class path.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import net.sf.json.JSONObject;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    public static boolean exists(String id) {
        return id != null && loader().getResource("metadata/" + id + ".json") != null;
    }

    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = CACHE.get(id);
        if (type == null) {
            JSONObject meta = read(id);
            type = new MainEntityType(id, meta, meta.optString("table", id));
            type.addProperty(new LongProp("id", "id"));
            Map<String, Object> fields = new LinkedHashMap<>();
            Map<String, Object> entries = new LinkedHashMap<>();
            collect(meta, fields, entries);
            addFields(type, fields);
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject entry = (JSONObject) e.getValue();
                EntityType rowType = new EntityType(e.getKey());
                rowType.addProperty(new LongProp("id", "id"));
                rowType.addProperty(new IntegerProp("seq", "序号"));
                Map<String, Object> rowFields = new LinkedHashMap<>();
                putAll(entry.optJSONObject("fields"), rowFields);
                addFields(rowType, rowFields);
                type.addProperty(new EntryProp(e.getKey(), entry.optString("name", e.getKey()), rowType));
            }
            CACHE.put(id, type);
        }
        return type;
    }

    // Head fields and entries of this entity, after those of the entity named by "fieldsOf".
    private static void collect(JSONObject meta, Map<String, Object> fields, Map<String, Object> entries) {
        String fieldsOf = meta.optString("fieldsOf", "");
        if (!fieldsOf.isEmpty()) {
            collect(read(fieldsOf), fields, entries);
        }
        putAll(meta.optJSONObject("fields"), fields);
        putAll(meta.optJSONObject("entries"), entries);
    }

    private static void putAll(JSONObject json, Map<String, Object> into) {
        if (json == null || json.isNullObject()) {
            return;
        }
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            into.put(key, json.get(key));
        }
    }

    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            type.addProperty(property(e.getKey(), e.getValue()));
        }
    }

    private static DynamicProperty property(String key, Object spec) {
        JSONObject json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? json.optString("type") : String.valueOf(spec);
        String name = json.optString("name", key);
        String ref = json.optString("ref");
        switch (kind) {
            case "text":
                return new TextProp(key, name);
            case "combo":
                Map<String, String> items = new LinkedHashMap<>();
                JSONObject itemsJson = json.optJSONObject("items");
                if (itemsJson != null && !itemsJson.isNullObject()) {
                    Iterator<?> it = itemsJson.keys();
                    while (it.hasNext()) {
                        String value = (String) it.next();
                        items.put(value, itemsJson.getString(value));
                    }
                }
                return new ComboProp(key, name, items);
            case "boolean":
                return new BooleanProp(key, name);
            case "integer":
                return new IntegerProp(key, name);
            case "long":
                return new LongProp(key, name);
            case "decimal":
                return new DecimalProp(key, name).scale(json.optInt("scale", 10));
            case "price":
                return new PriceProp(key, name).scale(json.optInt("scale", 10));
            case "amount":
                return new AmountProp(key, name).scale(json.optInt("scale", 10));
            case "date":
                return new DateProp(key, name);
            case "datetime":
                return new DateTimeProp(key, name);
            case "basedata":
                return new BasedataProp(key, name, ref);
            case "assistant":
                return new AssistantProp(key, name, ref);
            case "attachment":
                EntityType rowType = new EntityType(key);
                rowType.addProperty(new LongProp("id", "id"));
                rowType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", "bd_attachment"));
                return new AttachmentProp(key, name, rowType);
            default:
                throw new KDException("metadata: field " + key + " has unknown type " + kind);
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : EntityMetadataCache.class.getClassLoader();
    }

    private static JSONObject read(String id) {
        try (InputStream in = loader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new KDException("no metadata for entity " + id);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSONObject.fromObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException("cannot read metadata of " + id + ": " + e.getMessage());
        }
    }
}
