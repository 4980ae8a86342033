/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.plugin.args;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sensitive fields of an export: per field an optional masking rule (regex + replacement); fields without
 * a rule are masked by the desensitize function (by default every character becomes '*').
 */
public class SensitiveArgs {

    private final Map<String, SensitiveRule> rules = new LinkedHashMap<>();
    private DesensitiveFunction desensitiveFun = (field, value) -> {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    };

    public boolean contain(String field) {
        return rules.containsKey(field);
    }

    /** The rule of the field, or null when it has none. */
    public SensitiveRule getRule(String field) {
        return rules.get(field);
    }

    public DesensitiveFunction getDesensitiveFun() {
        return desensitiveFun;
    }

    /** A masking rule: a value matching regex is rewritten with replaceAll(regex, replacement). */
    public static class SensitiveRule {

        public String regex;
        public String replacement;
    }
}
