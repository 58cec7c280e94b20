// Stand-in for the host platform's DataEntityPropertyCollection: the properties of a type, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    // The reference (base data) properties.
    public List<IDataEntityProperty> getComplexProperties(boolean flag) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof BasedataProp) {
                list.add(p);
            }
        }
        return list;
    }
}
