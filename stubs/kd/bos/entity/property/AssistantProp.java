// Stand-in for the host platform's AssistantProp: a reference to assistant data.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
