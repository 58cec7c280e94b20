// Stand-in for the host platform's BooleanProp: a check box field; "1", "true" and non-zero read true.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Object convert(Object raw) {
        return Boolean.TRUE.equals(toBool(raw));
    }
}
