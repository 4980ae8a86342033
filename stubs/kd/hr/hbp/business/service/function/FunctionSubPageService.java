/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.function;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/**
 * Formula expressions of the function sub-page: parsing the expression a user wrote and running
 * it on sample values.
 * <p>
 * An expression (as the sub-page builds it) is made of field tokens "[display name]" (the
 * sub-page's field map gives their field numbers), string literals in double quotes, numbers,
 * parentheses, the operators + - * / &gt; &lt; &gt;= &lt;= != = and the words and / or, and function
 * calls NAME(arg, ...). The parsed (view) expression writes each field as "$field number$".
 * <p>
 * Values: whole numbers are Integer (Long when larger), others BigDecimal; + joins texts when
 * either side is a text; / always gives a BigDecimal; comparisons, and, or give a Boolean. A
 * function NAME is a public method of that name (ignoring case, same number of arguments) of the
 * execute service class named to preExecuteExpr.
 */
public class FunctionSubPageService {

    private List<String> tokens;
    private int pos;
    private Map<String, Object> values;
    private Object executeService;
    private boolean evaluate;
    private boolean usedFunction;

    /**
     * Parses the display expression. fieldStr is the JSON of the sub-page's field map (display
     * token "[name]" to field number). On success gives "refFieldNums" (Set of the referenced field
     * numbers), "viewExpr" (the expression with "$field number$" references) and "isUseFunc"
     * (Boolean: whether a function is called); on failure null, with the reason appended to
     * errorMsg. baseDataMap, enumEntityNumMap and enumItemMap describe the fields' value sources
     * and do not change the parsing.
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fieldStr,
                                                 Map<String, String> baseDataMap, Map<String, String> enumEntityNumMap,
                                                 Map<String, List<String>> enumItemMap) {
        try {
            if (expr == null || expr.trim().isEmpty()) {
                throw new IllegalArgumentException("The expression is empty.");
            }
            Map<String, Object> fieldsMap = fieldStr == null || fieldStr.trim().isEmpty()
                    ? Collections.<String, Object>emptyMap() : JSON.parseObject(fieldStr);
            Set<String> refFieldNums = new LinkedHashSet<>();
            StringBuilder viewExpr = new StringBuilder(expr.length());
            int i = 0;
            while (i < expr.length()) {
                char c = expr.charAt(i);
                if (c == '"') {
                    int end = expr.indexOf('"', i + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException("A text is not closed with \".");
                    }
                    viewExpr.append(expr, i, end + 1);
                    i = end + 1;
                } else if (c == '[') {
                    int end = expr.indexOf(']', i + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException("A field is not closed with ].");
                    }
                    String token = expr.substring(i, end + 1);
                    Object fieldNumber = fieldsMap.get(token);
                    if (fieldNumber == null) {
                        throw new IllegalArgumentException("The field " + token + " does not exist.");
                    }
                    refFieldNums.add(fieldNumber.toString());
                    viewExpr.append('$').append(fieldNumber).append('$');
                    i = end + 1;
                } else {
                    viewExpr.append(c);
                    i++;
                }
            }
            String view = viewExpr.toString().trim();
            FunctionSubPageService checker = new FunctionSubPageService();
            checker.run(view, Collections.<String, Object>emptyMap(), null, false);
            Map<String, Object> result = new LinkedHashMap<>(4);
            result.put("refFieldNums", refFieldNums);
            result.put("viewExpr", view);
            result.put("isUseFunc", checker.usedFunction);
            return result;
        } catch (IllegalArgumentException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }

    /**
     * Runs the view expression with the values of the referenced fields (by field number), calling
     * functions on an instance of the named execute service class. Gives the result, or null with
     * the reason appended to errorMsg.
     */
    public Object preExecuteExpr(String viewExpr, Map<String, Object> values, StringBuilder errorMsg,
                                 String executeServiceClassName) {
        try {
            Object service = null;
            if (executeServiceClassName != null && !executeServiceClassName.isEmpty()) {
                try {
                    service = Class.forName(executeServiceClassName).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("The execute service " + executeServiceClassName
                            + " cannot be created.");
                }
            }
            FunctionSubPageService runner = new FunctionSubPageService();
            return runner.run(viewExpr, values == null ? Collections.<String, Object>emptyMap() : values, service, true);
        } catch (IllegalArgumentException | ArithmeticException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------ parser / evaluator

    private Object run(String viewExpr, Map<String, Object> fieldValues, Object service, boolean doEvaluate) {
        this.tokens = tokenize(viewExpr);
        this.pos = 0;
        this.values = fieldValues;
        this.executeService = service;
        this.evaluate = doEvaluate;
        this.usedFunction = false;
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("The expression is empty.");
        }
        Object result = parseOr();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected \"" + tokens.get(pos) + "\" in the expression.");
        }
        return result;
    }

    private static List<String> tokenize(String expr) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '$') {
                int end = expr.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException(c == '"' ? "A text is not closed with \"."
                            : "A field reference is not closed with $.");
                }
                list.add(expr.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < expr.length() && Character.isDigit(expr.charAt(i + 1)))) {
                int start = i;
                while (i < expr.length() && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
                list.add(expr.substring(start, i));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < expr.length() && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '_')) {
                    i++;
                }
                list.add(expr.substring(start, i));
            } else if (i + 1 < expr.length() && (expr.startsWith(">=", i) || expr.startsWith("<=", i)
                    || expr.startsWith("!=", i) || expr.startsWith("<>", i) || expr.startsWith("==", i))) {
                list.add(expr.substring(i, i + 2));
                i += 2;
            } else if ("+-*/<>=(),".indexOf(c) >= 0) {
                list.add(String.valueOf(c));
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected character '" + c + "' in the expression.");
            }
        }
        return list;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String token) {
        String next = peek();
        if (next != null && next.equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            String next = peek();
            throw new IllegalArgumentException("\"" + token + "\" expected"
                    + (next == null ? " at the end of the expression." : " before \"" + next + "\"."));
        }
    }

    private Object parseOr() {
        Object left = parseAnd();
        while (accept("or")) {
            Object right = parseAnd();
            left = evaluate ? Boolean.valueOf(toBoolean(left) || toBoolean(right)) : null;
        }
        return left;
    }

    private Object parseAnd() {
        Object left = parseComparison();
        while (accept("and")) {
            Object right = parseComparison();
            left = evaluate ? Boolean.valueOf(toBoolean(left) && toBoolean(right)) : null;
        }
        return left;
    }

    private Object parseComparison() {
        Object left = parseAdditive();
        String op = peek();
        if (op != null && ("=".equals(op) || "==".equals(op) || "!=".equals(op) || "<>".equals(op)
                || ">".equals(op) || "<".equals(op) || ">=".equals(op) || "<=".equals(op))) {
            pos++;
            Object right = parseAdditive();
            return evaluate ? compare(op, left, right) : null;
        }
        return left;
    }

    private Object parseAdditive() {
        Object left = parseMultiplicative();
        while (true) {
            String op = peek();
            if ("+".equals(op) || "-".equals(op)) {
                pos++;
                Object right = parseMultiplicative();
                left = evaluate ? arithmetic(op.charAt(0), left, right) : null;
            } else {
                return left;
            }
        }
    }

    private Object parseMultiplicative() {
        Object left = parseUnary();
        while (true) {
            String op = peek();
            if ("*".equals(op) || "/".equals(op)) {
                pos++;
                Object right = parseUnary();
                left = evaluate ? arithmetic(op.charAt(0), left, right) : null;
            } else {
                return left;
            }
        }
    }

    private Object parseUnary() {
        if (accept("-")) {
            Object value = parseUnary();
            return evaluate ? arithmetic('-', 0, value) : null;
        }
        return parsePrimary();
    }

    private Object parsePrimary() {
        String token = peek();
        if (token == null) {
            throw new IllegalArgumentException("The expression ends too early.");
        }
        pos++;
        char first = token.charAt(0);
        if (first == '"') {
            return token.substring(1, token.length() - 1);
        }
        if (first == '$') {
            return evaluate ? values.get(token.substring(1, token.length() - 1)) : null;
        }
        if (Character.isDigit(first) || first == '.') {
            return number(token);
        }
        if ("(".equals(token)) {
            Object value = parseOr();
            expect(")");
            return value;
        }
        if (Character.isLetter(first) || first == '_') {
            if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                return Boolean.valueOf(token);
            }
            if ("and".equalsIgnoreCase(token) || "or".equalsIgnoreCase(token)) {
                throw new IllegalArgumentException("\"" + token + "\" needs a value before it.");
            }
            expect("(");
            List<Object> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(parseOr());
                } while (accept(","));
                expect(")");
            }
            usedFunction = true;
            return evaluate ? call(token, args) : null;
        }
        throw new IllegalArgumentException("Unexpected \"" + token + "\" in the expression.");
    }

    private static Object number(String token) {
        try {
            if (token.indexOf('.') >= 0) {
                return new BigDecimal(token);
            }
            long value = Long.parseLong(token);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return (int) value;
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("\"" + token + "\" is not a number.");
        }
    }

    private Object call(String name, List<Object> args) {
        if (executeService != null) {
            for (Method method : executeService.getClass().getMethods()) {
                if (method.getName().equalsIgnoreCase(name) && method.getParameterCount() == args.size()
                        && method.getDeclaringClass() != Object.class) {
                    try {
                        Object target = Modifier.isStatic(method.getModifiers()) ? null : executeService;
                        return method.invoke(target, args.toArray());
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        Throwable cause = e.getCause() == null ? e : e.getCause();
                        throw new IllegalArgumentException("The function " + name + " failed: " + cause.getMessage());
                    }
                }
            }
        }
        throw new IllegalArgumentException("The function " + name + " does not exist.");
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalArgumentException("\"and\" and \"or\" need conditions on both sides.");
    }

    private static Object arithmetic(char op, Object left, Object right) {
        if (left == null || right == null) {
            if (op == '+' && (left instanceof CharSequence || right instanceof CharSequence)) {
                return (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
            }
            return null;
        }
        if (op == '+' && (left instanceof CharSequence || right instanceof CharSequence)) {
            return left.toString() + right.toString();
        }
        if (!(left instanceof Number) || !(right instanceof Number)) {
            throw new IllegalArgumentException("\"" + op + "\" needs numbers on both sides.");
        }
        Number a = (Number) left;
        Number b = (Number) right;
        if (op == '/') {
            BigDecimal divisor = decimal(b);
            if (divisor.signum() == 0) {
                throw new IllegalArgumentException("Division by zero.");
            }
            return decimal(a).divide(divisor, MathContext.DECIMAL64);
        }
        if (isDecimal(a) || isDecimal(b)) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : x.multiply(y);
        }
        long x = a.longValue();
        long y = b.longValue();
        long r = op == '+' ? Math.addExact(x, y) : op == '-' ? Math.subtractExact(x, y) : Math.multiplyExact(x, y);
        if (a instanceof Integer && b instanceof Integer && r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE) {
            return (int) r;
        }
        return r;
    }

    private static boolean isDecimal(Number n) {
        return n instanceof BigDecimal || n instanceof Double || n instanceof Float;
    }

    private static BigDecimal decimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Boolean compare(String op, Object left, Object right) {
        if ("=".equals(op) || "==".equals(op) || "!=".equals(op) || "<>".equals(op)) {
            boolean equal;
            if (left == null || right == null) {
                equal = left == right;
            } else {
                equal = compareValues(left, right) == 0;
            }
            return ("=".equals(op) || "==".equals(op)) == equal;
        }
        if (left == null || right == null) {
            return Boolean.FALSE;
        }
        int c = compareValues(left, right);
        switch (op) {
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            default:
                return c <= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return decimal((Number) left).compareTo(decimal((Number) right));
        }
        if (left instanceof Number && right instanceof CharSequence) {
            return compareNumberText((Number) left, right.toString());
        }
        if (left instanceof CharSequence && right instanceof Number) {
            return -compareNumberText((Number) right, left.toString());
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Comparable && left.getClass().isInstance(right)) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static int compareNumberText(Number number, String text) {
        try {
            return decimal(number).compareTo(new BigDecimal(text.trim()));
        } catch (NumberFormatException e) {
            return number.toString().compareTo(text);
        }
    }
}
