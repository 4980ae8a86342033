/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Roles of users; a run sets them with setRolesByUser. */
public class PermissionServiceHelper {

    private static final Map<Long, Set<String>> ROLES = new ConcurrentHashMap<>();

    /** Role ids of the user (empty when none were set). */
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = userId == null ? null : ROLES.get(userId);
        return roles == null ? new HashSet<String>() : new HashSet<>(roles);
    }

    public static void setRolesByUser(Long userId, Set<String> roles) {
        ROLES.put(userId, roles == null ? new HashSet<String>() : new HashSet<>(roles));
    }
}
