/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** URL helpers. */
public class UrlUtil {

    private UrlUtil() {
    }

    /** Value of query parameter {@code name} in {@code url} (URL-decoded), or null when absent. */
    public static String getParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q + 1) : url;
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            if (name.equals(k)) {
                String v = eq >= 0 ? pair.substring(eq + 1) : "";
                try {
                    return URLDecoder.decode(v, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return v;
                }
            }
        }
        return null;
    }
}
