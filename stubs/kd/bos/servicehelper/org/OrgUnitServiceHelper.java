// Stand-in for the host platform's OrgUnitServiceHelper: an org's company is its bos_org field "company".
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        DynamicObject c = org == null ? null : org.getDynamicObject("company");
        if (c != null) {
            company.put("id", c.getPkValue());
        }
        return company;
    }
}
