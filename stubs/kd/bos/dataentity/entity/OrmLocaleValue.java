/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * The value a DynamicObject holds for a multi-language text property.
 */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
        super();
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public OrmLocaleValue(Map<String, String> texts) {
        super(texts);
    }
}
