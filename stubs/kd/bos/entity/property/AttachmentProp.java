// Stand-in for the host platform's attachment field: a collection of rows whose fbasedataid is a bd_attachment.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends EntryProp {
    public AttachmentProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, displayName, itemType);
    }

    // A list of bd_attachment ids becomes the rows of those files.
    @Override
    public Object convert(Object raw) {
        if (!(raw instanceof List) || raw instanceof DynamicObjectCollection) {
            return raw;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
        for (Object id : (List<?>) raw) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }
}
