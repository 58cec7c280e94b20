// Stand-in for the host platform's form data model: a DynamicObject of the page's entity, read and written by key
// and row; each change (outside beginInit/endInit) is told to the page's plug-ins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import net.sf.json.JSONObject;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final MainEntityType type;
    protected DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        createNewData();
    }

    public void createNewData() {
        setData(new DynamicObject(type));
    }

    protected void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public Object getValue(String prop) {
        return getValue(prop, -1);
    }

    @Override
    public Object getValue(String prop, int row) {
        String entry = entryOf(prop, row >= 0);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowOf(entry, row));
        return target == null ? null : target.get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        setValue(prop, value, -1);
    }

    @Override
    public void setValue(String prop, Object value, int row) {
        String entry = entryOf(prop, row >= 0);
        int r = entry == null ? -1 : rowOf(entry, row);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(r);
        Object old = target.get(prop);
        target.set(prop, value);
        dataChanged = true;
        Object now = target.get(prop);
        IDataEntityProperty p = target.getDataEntityType().getProperty(baseName(target.getDataEntityType(), prop));
        if (initDepth == 0 && p != null && !same(old, now)) {
            applyValueRules(entry, r, p.getName(), now);
            listener.accept(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(r, target, now)}));
        }
    }

    /** The metadata's value-update rules: a field declared with "from": "x.y" takes y of base data x when x changes. */
    private void applyValueRules(String entry, int row, String changed, Object now) {
        for (JSONObject m = type.getMeta(); m != null && !m.isNullObject(); m = m.has("fieldsOf")
            ? EntityMetadataCache.getDataEntityType(m.getString("fieldsOf")).getMeta() : null) {
            JSONObject entries = m.optJSONObject("entries");
            JSONObject fields = entry == null ? m.optJSONObject("fields")
                : entries == null || entries.optJSONObject(entry) == null ? null : entries.getJSONObject(entry).optJSONObject("fields");
            for (Object key : fields == null || fields.isNullObject() ? new JSONObject().keySet() : fields.keySet()) {
                JSONObject spec = fields.optJSONObject((String) key);
                String from = spec == null ? "" : spec.optString("from");
                if (from.startsWith(changed + ".")) {
                    String sub = from.substring(changed.length() + 1);
                    setValue((String) key, now instanceof DynamicObject ? ((DynamicObject) now).get(sub) : null, row);
                }
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The field's own name in a type: "x.y" -> "x", "x_id" -> "x" when x is a field. */
    private static String baseName(DynamicObjectType owner, String prop) {
        String name = prop.contains(".") ? prop.substring(0, prop.indexOf('.')) : prop;
        if (owner.getProperty(name) == null && name.endsWith("_id")) {
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }

    /** The entry holding the field, or null for a head field (a field of both is the head's unless a row is given). */
    private String entryOf(String prop, boolean rowGiven) {
        if (!rowGiven && type.getProperty(baseName(type, prop)) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(baseName(e.getValue(), prop)) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private int rowOf(String entry, int row) {
        return row >= 0 ? row : getEntryCurrentRowIndex(entry);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntries is ignored in this stub, so the same object comes back either way; the
     * platform's model uses the flag to decide whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : (getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    /** Set by the grid when a row is clicked or selected. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Map<String, Object> v : values.rows) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> e : v.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
