/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.permission.api;

/**
 * Permission service: field control rules of a user on an app's form. The stand-in has no
 * field control, so the rules hold no entries.
 */
public class PermissionService {

    public FieldControlRules getFieldControlRules(long userId, String appId, String formId) {
        return new FieldControlRules();
    }
}
