// Stand-in for the host platform's IntegerProp: an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Object convert(Object raw) {
        BigDecimal d = toDecimal(raw);
        return d == null ? null : Integer.valueOf(d.intValue());
    }
}
