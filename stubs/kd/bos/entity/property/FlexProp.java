// Stand-in for the host platform's FlexProp: a configurable base data field (no entity declares one).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
