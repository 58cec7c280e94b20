// Stand-in for the vendor's OrgUtil: the purchase orgs the current user may view an entity in.
package kd.scm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    // null when the user may view the entity in every org.
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "quo", entity, VIEW_PERM_ITEM);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
