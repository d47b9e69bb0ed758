/* Stand-in for the host platform (kd.bos): a filter condition "property cp value", evaluated for real against store rows.
 * Values are compared tolerantly ("1" = 1L = '1', dates with date strings); a property that
 * reaches through an entry gives several values and matches when any of them does. */
package kd.bos.orm.query;

import kd.bos.orm.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
    private static final Pattern EXPR = Pattern.compile("\\s*(\\S+)\\s*(>=|<=|!=|<>|=|>|<|not in|in|like)\\s*(.+?)\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private boolean valueIsField;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** "field cp field", "field cp ?" (next param) or "field cp 'text'"/number. */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expr);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            // Only params[0] is bound, and only when the whole right side is a single "?"; the
            // platform's QFilter.of binds each "?" to the next param in order.
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.startsWith("'") && right.endsWith("'")) {
            return new QFilter(m.group(1), m.group(2), right.substring(1, right.length() - 1));
        }
        if (right.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(m.group(1), m.group(2), right);
        }
        QFilter f = new QFilter(m.group(1), m.group(2), right);
        f.valueIsField = true;
        return f;
    }

    /** Adds a condition to this filter (in place) and returns it. */
    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a row passes, given the row's value of a property path. */
    public boolean test(Function<String, Object> row) {
        // The condition is evaluated here in memory against each row, so "1", 1L and '1' can match
        // whatever the column type; the platform's ORM turns a QFilter into a database condition
        // instead.
        Object right = valueIsField ? row.apply(value.toString()) : value;
        if (!matchAny(row.apply(property), right)) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchAny(Object left, Object right) {
        if (left instanceof Collection) {
            for (Object l : (Collection<?>) left) {
                if (match(l, right)) {
                    return true;
                }
            }
            return false;
        }
        return match(left, right);
    }

    private boolean match(Object left, Object right) {
        switch (cp) {
            case "=":
                return right == null ? left == null : left != null && Values.same(left, right);
            case "!=":
            case "<>":
                return right == null ? left != null : left == null || !Values.same(left, right);
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case ">=":
                return left != null && Values.compare(left, right) >= 0;
            case ">":
                return left != null && Values.compare(left, right) > 0;
            case "<=":
                return left != null && Values.compare(left, right) <= 0;
            case "<":
                return left != null && Values.compare(left, right) < 0;
            case "like":
                String regex = Pattern.quote(String.valueOf(right)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left != null && Values.str(left).matches(regex);
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static boolean in(Object left, Object right) {
        Collection<?> set = right instanceof Collection ? (Collection<?>) right
                : right instanceof Object[] ? Arrays.asList((Object[]) right) : Collections.singleton(right);
        for (Object o : set) {
            if (left != null && Values.same(left, o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
