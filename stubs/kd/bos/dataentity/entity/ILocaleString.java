/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages: language code (e.g. "zh_CN", "en_US") to text.
 */
public interface ILocaleString extends Map<String, String> {

    /** The text in the current language (falling back to another language's text). */
    String getLocaleValue();

    /** Sets the text of the current language. */
    void setLocaleValue(String value);

    void setItem(String lang, String value);
}
