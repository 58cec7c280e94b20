// Stand-in for the host platform's BillModel: the page data model, which can also load a stored record by pk.
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        super(type, listener);
    }

    public void load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (loaded == null) {
            throw new KDBizException("Data " + type.getName() + " " + pk + " does not exist.");
        }
        setData(loaded);
    }

    public Object getPKValue() {
        return data.getPkValue();
    }
}
