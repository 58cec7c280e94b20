// Stand-in for the host platform's DynamicObject: a record or entry row holding values by property.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        // As the host: check boxes start false, text and combo fields empty, number fields (whole, decimal,
        // price, amount) at 0.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BooleanProp) {
                values.put(p.getName(), Boolean.FALSE);
            } else if (p instanceof TextProp) {
                values.put(p.getName(), "");
            } else if (p instanceof DecimalProp || p instanceof LongProp || p instanceof IntegerProp) {
                values.put(p.getName(), ((DynamicProperty) p).convert(0L));
            }
        }
        if (type.getProperty("id") != null) {
            values.put("id", 0L);
        }
    }

    // A property, "x_id" (the pk of base data x) or a path through base data ("supplier.name").
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        DynamicProperty p = type.getProperty(prop);
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows =
                new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            values.put(prop, rows);
            return rows;
        }
        if (p != null) {
            return null;
        }
        BasedataProp ref = refOfKey(prop);
        if (ref != null) {
            DynamicObject d = (DynamicObject) get(ref.getName());
            return d == null ? Long.valueOf(0L) : d.getPkValue();
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(prop.substring(dot + 1));
            }
        }
        // A name the type lacks gives null here, unlike the host's DynamicObject, which throws for
        // a property its type does not have.
        return null;
    }

    // Stores the value turned into the property's type; "x_id" sets base data x by its pk.
    public void set(String prop, Object value) {
        DynamicProperty p = type.getProperty(prop);
        if (p instanceof EntryProp && value == null) {
            values.remove(prop); // null empties a collection (e.g. an attachment field)
            return;
        }
        if (p != null) {
            values.put(prop, p.convert(value));
            return;
        }
        BasedataProp ref = refOfKey(prop);
        if (ref != null) {
            values.put(ref.getName(), ref.convert(value));
            return;
        }
        // Any other name is stored as it stands in this stub, whereas the host's DynamicObject
        // throws when asked to set a property its type lacks.
        values.put(prop, value);
    }

    private BasedataProp refOfKey(String prop) {
        if (prop.endsWith("_id")) {
            DynamicProperty p = type.getProperty(prop.substring(0, prop.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String prop) {
        BigDecimal d = DynamicProperty.toDecimal(get(prop));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String prop) {
        BigDecimal d = DynamicProperty.toDecimal(get(prop));
        return d == null ? 0 : d.intValue();
    }

    public boolean getBoolean(String prop) {
        return Boolean.TRUE.equals(DynamicProperty.toBool(get(prop)));
    }

    public BigDecimal getBigDecimal(String prop) {
        BigDecimal d = DynamicProperty.toDecimal(get(prop));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String prop) {
        return DynamicProperty.toDate(get(prop));
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
