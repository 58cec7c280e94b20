// Stand-in for the vendor's BizPartnerUtil: the current user's business partner (RequestContext) and its bd_supplier records.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {
    public static List<Long> getBizPartnerIds() {
        List<Long> ids = new ArrayList<>();
        Long id = RequestContext.get().getBizPartnerId();
        if (id != null && id != 0L) {
            ids.add(id);
        }
        return ids;
    }

    // Rows of the partner's bd_bizpartner record(s), column "bizpartner" = its id.
    public static DynamicObjectCollection getBizPartners() {
        return QueryServiceHelper.query("bd_bizpartner", "id bizpartner", new QFilter[] {new QFilter("id", "in", getBizPartnerIds())});
    }

    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("bizpartner", "in", getBizPartnerIds());
    }

    public static List<Long> getSupplierByUserOfBizPartner() {
        return new ArrayList<>(getSupplierWithEnableStatusByUserOfBizPartner().keySet());
    }

    // Supplier id -> 1 when enabled (enable "1"), else 0.
    public static Map<Long, Integer> getSupplierWithEnableStatusByUserOfBizPartner() {
        Map<Long, Integer> result = new LinkedHashMap<>();
        List<Long> partners = getBizPartnerIds();
        if (partners.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_supplier", "id,enable",
                new QFilter[] {new QFilter("bizpartner", "in", partners)});
        for (DynamicObject row : rows) {
            result.put(row.getLong("id"), "1".equals(row.getString("enable")) ? 1 : 0);
        }
        return result;
    }

    // The user's suppliers that deal with the org: no rows in entry orgentry, or one with that org.
    public static List<Long> getSupplierByUserAndOrgOfBizPartner(Long orgId) {
        List<Long> result = new ArrayList<>();
        List<Long> suppliers = getSupplierByUserOfBizPartner();
        if (suppliers.isEmpty()) {
            return result;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("bd_supplier", "id,orgentry.org",
                new QFilter[] {new QFilter("id", "in", suppliers)});
        for (DynamicObject supplier : records) {
            DynamicObjectCollection orgs = supplier.getDynamicObjectCollection("orgentry");
            boolean deals = orgs.isEmpty();
            for (DynamicObject org : orgs) {
                deals |= orgId != null && orgId == org.getLong("org_id");
            }
            if (deals) {
                result.add(supplier.getLong("id"));
            }
        }
        return result;
    }
}
