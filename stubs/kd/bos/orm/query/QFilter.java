/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A query condition: property, compare operator and value, with further conditions chained by
 * and / or (kept in order as nests and folded left to right).
 * <p>
 * The condition is evaluated for real against a DynamicObject by {@link #test(DynamicObject)}:
 * =, != and &lt;&gt;, &gt;, &lt;, &gt;=, &lt;=, in, not in, like, not like, is null, is not null.
 * Property paths may be dotted ("entity.number"): a reference is followed to the referenced
 * object, and a collection (entry rows, multi-select base data) matches when any row matches.
 * A property written as a number ("1") is that constant, so new QFilter("1", "=", 1) always holds.
 * Comparison follows the store's conventions: a base-data value compares by its primary key, a
 * boolean equals '1'/'0' (or true/false), numbers compare by value whatever their type or text,
 * and the empty texts "" and " " are equal. As in SQL, a null value satisfies only "is null".
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private static final Pattern SIMPLE_EXPR =
            Pattern.compile("\\s*([\\w.]+|'[^']*')\\s*(=|<>|!=|>=|<=|>|<)\\s*([\\w.]+|'[^']*'|\\?)\\s*");

    private String property;
    private String cp;
    private Object value;
    /** Set for a filter built by {@link #of(String, Object...)}. */
    private String expression;
    private Object[] expressionParams;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition written as an expression, such as "1=1" or "number = ?". */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.expression = expression;
        f.expressionParams = params == null ? new Object[0] : params;
        return f;
    }

    /** property like %value%. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, "%" + value + "%");
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The and/or conditions chained to this one. With includeChildren the nests of those
     * conditions follow each of them, depth first.
     */
    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    // ------------------------------------------------------------------ evaluation

    /** True when every non-null filter of the array holds for the object (a null array holds). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(obj)) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates this condition and its and/or chain (left to right) against the object. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (QFilterNest n : nests) {
            if (n.isOr()) {
                result = result || n.getFilter().test(obj);
            } else {
                result = result && n.getFilter().test(obj);
            }
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        if (expression != null) {
            return testExpression(obj);
        }
        List<Object> candidates = resolveProperty(obj, property);
        String op = normalizeCp(cp);
        for (Object c : candidates) {
            if (compareOne(c, op, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean testExpression(DynamicObject obj) {
        Matcher m = SIMPLE_EXPR.matcher(expression);
        if (!m.matches()) {
            // Only a single comparison is understood here: a property, quoted text or number, then
            // one of =, <>, !=, >, <, >=, <=, then a property, quoted text, number or ?.
            // Expressions joined by and/or, or using parentheses or functions, throw in this stub,
            // whereas the real QFilter passes its expression on to the database as SQL.
            throw new UnsupportedOperationException("QFilter expression not supported: " + expression);
        }
        int[] paramIndex = new int[] {0};
        Object right = exprOperand(m.group(3), paramIndex, null);
        String left = m.group(1);
        String op = normalizeCp(m.group(2));
        if (left.startsWith("'") || NUMBER.matcher(left).matches()) {
            return compareOne(exprOperand(left, paramIndex, null), op, right);
        }
        for (Object c : resolveProperty(obj, left)) {
            if (compareOne(c, op, right)) {
                return true;
            }
        }
        return false;
    }

    private Object exprOperand(String token, int[] paramIndex, Object dflt) {
        if ("?".equals(token)) {
            int i = paramIndex[0]++;
            return expressionParams != null && i < expressionParams.length ? expressionParams[i] : dflt;
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        if (NUMBER.matcher(token).matches()) {
            return new BigDecimal(token);
        }
        return token;
    }

    private static String normalizeCp(String cp) {
        if (cp == null) {
            throw new IllegalArgumentException("QFilter without compare operator");
        }
        String c = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("<>".equals(c)) {
            return "!=";
        }
        if ("==".equals(c)) {
            return "=";
        }
        return c;
    }

    private static boolean compareOne(Object actual, String op, Object expected) {
        switch (op) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "=":
                return actual != null && expected != null && valueEquals(actual, expected);
            case "!=":
                return actual != null && expected != null && !valueEquals(actual, expected);
            case ">":
            case "<":
            case ">=":
            case "<=": {
                if (actual == null || expected == null) {
                    return false;
                }
                Integer r = valueCompare(actual, expected);
                if (r == null) {
                    return false;
                }
                if (">".equals(op)) {
                    return r > 0;
                } else if ("<".equals(op)) {
                    return r < 0;
                } else if (">=".equals(op)) {
                    return r >= 0;
                }
                return r <= 0;
            }
            case "in":
                return actual != null && inValues(actual, expected);
            case "not in":
                return actual != null && !inValues(actual, expected);
            case "like":
                return actual != null && expected != null && likeMatch(actual, String.valueOf(expected));
            case "not like":
                return actual != null && expected != null && !likeMatch(actual, String.valueOf(expected));
            default:
                throw new UnsupportedOperationException("QFilter compare operator not supported: " + op);
        }
    }

    private static boolean inValues(Object actual, Object expected) {
        for (Object e : toList(expected)) {
            if (e != null && valueEquals(actual, e)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean likeMatch(Object actual, String pattern) {
        StringBuilder re = new StringBuilder();
        char[] chars = pattern.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == '\\' && i + 1 < chars.length) {
                // backslash escapes a following % or _ (as in SQL LIKE)
                re.append(Pattern.quote(String.valueOf(chars[++i])));
            } else if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL);
        return p.matcher(asText(normalize(actual))).matches();
    }

    private static String asText(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    /** Values as compared: references by primary key, numbers as BigDecimal, dates as millis. */
    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static Boolean asBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static BigDecimal asNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long) {
            return BigDecimal.valueOf((Long) v);
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (NUMBER.matcher(s).matches()) {
                return new BigDecimal(s);
            }
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }

    private static boolean valueEquals(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = asBoolean(a);
            Boolean y = asBoolean(b);
            return x != null && x.equals(y);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = asNumber(a);
            BigDecimal y = asNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
            return asText(a).equals(asText(b));
        }
        if (a instanceof String && b instanceof String) {
            String x = (String) a;
            String y = (String) b;
            if (x.trim().isEmpty() && y.trim().isEmpty()) {
                return true;
            }
            return x.equals(y);
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer valueCompare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        BigDecimal x = asNumber(a);
        BigDecimal y = asNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return asText(a).compareTo(asText(b));
    }

    // ------------------------------------------------------------------ property paths

    private static List<Object> resolveProperty(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        if (path == null) {
            out.add(null);
            return out;
        }
        String p = path.trim();
        if (NUMBER.matcher(p).matches()) {
            out.add(new BigDecimal(p));
            return out;
        }
        if (obj == null) {
            out.add(null);
            return out;
        }
        collect(obj, p.split("\\."), 0, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (index >= path.length) {
            addLeaf(current, out);
            return;
        }
        if (current == null) {
            out.add(null);
            return;
        }
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, index, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject dyn = (DynamicObject) current;
        String seg = path[index];
        Object next;
        if (hasProperty(dyn, seg)) {
            next = dyn.get(seg);
        } else if (seg.endsWith("_id") && hasProperty(dyn, seg.substring(0, seg.length() - 3))) {
            next = dyn.get(seg.substring(0, seg.length() - 3));
            if (next instanceof DynamicObject) {
                next = ((DynamicObject) next).getPkValue();
            }
        } else if ("id".equals(seg)) {
            next = dyn.getPkValue();
        } else if (hasProperty(dyn, "fbasedataid")) {
            // a row of a multi-select base data collection: the path continues on the referenced
            // object
            collect(dyn.get("fbasedataid"), path, index, out);
            return;
        } else {
            next = null;
        }
        collect(next, path, index + 1, out);
    }

    private static void addLeaf(Object v, List<Object> out) {
        if (v instanceof Collection) {
            Collection<?> rows = (Collection<?>) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (Object row : rows) {
                if (row instanceof DynamicObject && hasProperty((DynamicObject) row, "fbasedataid")) {
                    out.add(((DynamicObject) row).get("fbasedataid"));
                } else {
                    out.add(row);
                }
            }
        } else if (v instanceof Map) {
            // multi-language text: any of its language values
            Collection<?> texts = ((Map<?, ?>) v).values();
            if (texts.isEmpty()) {
                out.add(null);
            }
            out.addAll(texts);
        } else {
            out.add(v);
        }
    }

    private static boolean hasProperty(DynamicObject obj, String name) {
        try {
            return obj.containsProperty(name);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ text

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
        } else {
            sb.append(property).append(' ').append(cp);
            String op = cp == null ? "" : normalizeCp(cp);
            if (!"is null".equals(op) && !"is not null".equals(op)) {
                sb.append(' ').append(valueText(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(n.isOr() ? " OR " : " AND ");
            sb.append('(').append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            List<Object> list = toList(v);
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(valueText(list.get(i)));
            }
            return sb.append(')').toString();
        }
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return String.valueOf(normalize(v));
    }

    /** One and/or link of a filter chain. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public boolean isOr() {
            return "or".equalsIgnoreCase(op);
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
