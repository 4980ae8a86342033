/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hies.api.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.dto.Result;

/**
 * Stand-in for the "IApiService" of the HR import/export application. Its own data is the list of
 * plug-ins registered with the application (class name -> what it hooks into); getHiesPlugin answers
 * which of the asked plug-in classes are among them.
 */
public class ApiService {

    private static final Map<String, String> HIES_PLUGINS = new ConcurrentHashMap<>();

    /** Registers a plug-in class with the HR import application (what it hooks into as the value). */
    public static void registerPlugin(String className, String hook) {
        HIES_PLUGINS.put(className, hook == null ? "" : hook);
    }

    /** Forgets the registered plug-ins. */
    public static void clearPlugins() {
        HIES_PLUGINS.clear();
    }

    /** The asked plug-ins that are registered with the application, each with its hook, as a successful Result. */
    public Result getHiesPlugin(Set<String> plugins) {
        Map<String, Object> known = new LinkedHashMap<>();
        if (plugins != null) {
            for (String plugin : plugins) {
                if (plugin != null && HIES_PLUGINS.containsKey(plugin)) {
                    known.put(plugin, HIES_PLUGINS.get(plugin));
                }
            }
        }
        return new Result(true, known);
    }
}
