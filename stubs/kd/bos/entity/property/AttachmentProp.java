// Stand-in for the host platform's attachment field: a collection of rows whose fbasedataid is a bd_attachment.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends EntryProp {
    public AttachmentProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, displayName, itemType);
    }
}
