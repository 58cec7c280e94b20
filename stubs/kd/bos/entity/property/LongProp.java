// Stand-in for the host platform's LongProp: a long field (also the implicit id).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Object convert(Object raw) {
        BigDecimal d = toDecimal(raw);
        return d == null ? null : Long.valueOf(d.longValue());
    }
}
