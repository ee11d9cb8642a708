/* Stand-in of the host platform API (kd.bos). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.H2;
import kd.bos.permission.api.HasPermOrgResult;

/** Reads the stand-in tables host_user (allorgperm) and host_userorg (the permitted orgs). */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityId,
            String permItemId) {
        // The view type is dropped here, so all views give the same orgs; the platform limits them
        // to that view.
        return getAllPermOrgs(userId, appId, entityId, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        List<Object[]> user = H2.rows("select allorgperm from host_user where id = ?", List.of(userId));
        boolean all = !user.isEmpty() && Boolean.TRUE.equals(user.get(0)[0]);
        List<Long> orgs = new ArrayList<>();
        for (Object[] row : H2.rows("select distinct orgid from host_userorg where userid = ? order by orgid", List.of(userId))) {
            orgs.add(toLong(row[0]));
        }
        return new HasPermOrgResult(all, orgs);
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
