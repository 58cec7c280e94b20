// Stand-in for the host platform's list data provider: the rows of a list view (one per record, head fields),
// from the list's entity, filters and order. List plug-ins may hand over a subclass that fills more columns.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public String getEntityId() {
        return entityId;
    }

    /** Called by the list view before getData. */
    public void init(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** Rows start..start+limit (limit < 0: all) of the records that pass the filters, in order. */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        List<Object> pks = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("list", entityId, "id", filters, orderBy)) {
            for (Row r : ds) {
                if (!pks.contains(r.get("id"))) {
                    pks.add(r.get("id"));
                }
            }
        }
        pks = pks.subList(Math.min(start, pks.size()), limit < 0 ? pks.size() : Math.min(start + limit, pks.size()));
        StringBuilder select = new StringBuilder("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                select.append(',').append(p.getName());
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, select.toString(),
            new QFilter[] {new QFilter("id", "in", pks)});
        final List<Object> order = pks;
        rows.sort((a, b) -> order.indexOf(a.get("id")) - order.indexOf(b.get("id")));
        return rows;
    }
}
