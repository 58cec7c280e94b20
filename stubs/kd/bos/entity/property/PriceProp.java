// Stand-in for the host platform's PriceProp: a unit price field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp(String name, String displayName) {
        super(name, displayName);
    }
}
