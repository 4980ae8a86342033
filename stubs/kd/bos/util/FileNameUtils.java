/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.util;

public class FileNameUtils {

    /** Tenant- and account-scoped attachment path: /tenant/account/uuid/fileName. */
    public static String getAttachmentFileName(String tenantCode, String accountId, String uuid, String fileName) {
        return "/" + tenantCode + "/" + accountId + "/" + uuid + "/" + fileName;
    }
}
