// Stand-in for the host platform's PermissionServiceHelper: permissions from the perm_userperm records in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        return records(userId, entity, permItemId).length > 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject r : records(userId, entity, permItemId)) {
            all |= r.getBoolean("allorg");
            long org = r.getLong("org_id");
            if (org != 0 && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    private static DynamicObject[] records(long userId, String entity, String permItemId) {
        return BusinessDataServiceHelper.load("perm_userperm", "user,org,entitynum,permitem,allorg",
            new QFilter[] {new QFilter("user", "=", userId), new QFilter("entitynum", "=", entity),
                new QFilter("permitem", "=", permItemId)});
    }
}
