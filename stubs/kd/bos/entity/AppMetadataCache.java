/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The applications, found by id or by number. A registry: a store or a run registers them.
 */
public class AppMetadataCache {

    private static final Map<String, AppInfo> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, AppInfo> BY_NUMBER = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    /** The app with this id or, failing that, this number; null when unknown. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        if (appIdOrNumber == null) {
            return null;
        }
        AppInfo app = BY_ID.get(appIdOrNumber);
        return app != null ? app : BY_NUMBER.get(appIdOrNumber);
    }

    /** The app with this number; null when unknown. */
    public static AppInfo getAppInfoByNumber(String number) {
        return number == null ? null : BY_NUMBER.get(number);
    }

    public static void register(AppInfo app) {
        if (app.getId() != null) {
            BY_ID.put(app.getId(), app);
        }
        if (app.getNumber() != null) {
            BY_NUMBER.put(app.getNumber(), app);
        }
    }
}
