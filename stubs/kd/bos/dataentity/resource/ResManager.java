/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/**
 * Resource texts. The stand-in has no resource bundles: every text is its default (Chinese) text.
 */
public class ResManager {

    /** Language code used for texts of the current user (LocaleString keys such as "zh_CN"). */
    private static final String DEFAULT_LANGUAGE = "zh_CN";

    private ResManager() {
    }

    /**
     * Returns the default text; when arguments are given, they are formatted into it (%s, %1$s ...).
     */
    public static String loadKDString(String defaultText, String resId, String project, Object... args) {
        // The resId and project arguments are ignored here, whereas the platform looks the text up
        // by them.
        if (defaultText == null || args == null || args.length == 0 || defaultText.indexOf('%') < 0) {
            return defaultText;
        }
        try {
            return String.format(defaultText, args);
        } catch (IllegalFormatException e) {
            return defaultText;
        }
    }

    /**
     * The current language code.
     */
    public static String getLanguage() {
        // TODO behaviour: take the language of the current request context
        return DEFAULT_LANGUAGE;
    }
}
