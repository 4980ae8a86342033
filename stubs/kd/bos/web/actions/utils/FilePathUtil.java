/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.web.actions.utils;

/** Normalises a stored file path under a file-type folder: "attach" gives attach/... with forward slashes. */
public class FilePathUtil {

    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (type == null || type.isEmpty() || p.startsWith(type + "/")) {
            return p;
        }
        return type + "/" + p;
    }
}
