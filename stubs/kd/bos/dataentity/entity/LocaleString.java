/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * A text per language. As JSON it is a plain object {"zh_CN":"...","en_US":"..."}.
 * getLocaleValue() gives the current language's text, else the zh_CN text, else any text.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String ZH_CN = "zh_CN";
    public static final String EN_US = "en_US";
    public static final String ZH_TW = "zh_TW";

    public LocaleString() {
        super();
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        super();
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        super();
        put(lang, value);
    }

    public LocaleString(Map<String, String> texts) {
        super();
        if (texts != null) {
            putAll(texts);
        }
    }

    @Override
    public String getLocaleValue() {
        String lang = ResManager.getLanguage();
        String v = get(lang);
        if (v != null && !v.isEmpty()) {
            return v;
        }
        v = get(ZH_CN);
        if (v != null && !v.isEmpty()) {
            return v;
        }
        for (String text : values()) {
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return v != null ? v : get(lang);
    }

    @Override
    public void setLocaleValue(String value) {
        put(ResManager.getLanguage(), value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(ZH_CN, value);
    }

    public String getLocaleValue_en() {
        return get(EN_US);
    }

    public void setLocaleValue_en(String value) {
        put(EN_US, value);
    }

    public String getLocaleValue_zh_TW() {
        return get(ZH_TW);
    }

    public void setLocaleValue_zh_TW(String value) {
        put(ZH_TW, value);
    }

    /** The current language's text ("" when there is none). */
    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
