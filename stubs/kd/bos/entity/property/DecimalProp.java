// Stand-in for the host platform's DecimalProp: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Object convert(Object raw) {
        return toDecimal(raw);
    }
}
