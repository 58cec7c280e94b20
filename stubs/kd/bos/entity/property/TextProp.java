// Stand-in for the host platform's TextProp: a text field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Object convert(Object raw) {
        if (raw == null || raw instanceof String) {
            return raw;
        }
        if (raw instanceof BigDecimal) {
            return ((BigDecimal) raw).toPlainString();
        }
        if (raw instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) raw).getPkValue());
        }
        return raw.toString();
    }
}
