// Stand-in for the host platform's DecimalProp: a decimal field holding its numbers at the field's scale.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private int scale = 10;

    public DecimalProp(String name, String displayName) {
        super(name, displayName);
    }

    public DecimalProp scale(int scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public Object convert(Object raw) {
        BigDecimal d = toDecimal(raw);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }
}
