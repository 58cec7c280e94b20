// Stand-in for the vendor's ORMUtil: loads bills by a {field: {operator: value}} condition map; new rows of a type.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : params.entrySet()) {
            for (Map.Entry<String, Object> cond : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), cond.getKey(), cond.getValue()));
            }
        }
        return BusinessDataServiceHelper.load(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
