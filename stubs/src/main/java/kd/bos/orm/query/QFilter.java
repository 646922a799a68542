// Stand-in for the Kingdee Cosmic platform's ORM (kd.bos): a filter on a property path, evaluated against the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(obj) : result || other.test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        boolean negative = "!=".equals(cp) || "not in".equals(cp);
        for (Object actual : found) {
            if (matches(actual, negative ? cp.replace("not in", "in").replace("!=", "=") : cp)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(DynamicObject obj, String path, List<Object> found) {
        if (obj == null) {
            found.add(null);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || obj.containsProperty(path)) {
            Object actual = obj.hasValue(path) ? obj.getValue(path) : obj.get(path);
            found.add(actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual);
            return;
        }
        String rest = path.substring(dot + 1);
        if ("id".equals(rest) && obj.getValue(path.substring(0, dot)) instanceof Number) {
            found.add(obj.getValue(path.substring(0, dot)));
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head instanceof Collection) {
            for (Object row : (Collection<?>) head) {
                collect((DynamicObject) row, rest, found);
            }
        } else if (head instanceof DynamicObject) {
            if ("id".equals(rest)) {
                found.add(((DynamicObject) head).getPkValue());
            } else {
                collect((DynamicObject) head, rest, found);
            }
        } else {
            found.add("id".equals(rest) ? head : null);
        }
    }

    private boolean matches(Object actual, String op) {
        switch (op) {
            case "=":
                return compareValues(actual, value) == 0;
            case "in":
                for (Object candidate : values(value)) {
                    if (actual != null && candidate != null && compareValues(actual, candidate) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                return actual != null && Pattern.compile(Pattern.quote(String.valueOf(value))
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")).matcher(String.valueOf(actual)).matches();
            case "<":
                return actual != null && compareValues(actual, value) < 0;
            case "<=":
                return actual != null && compareValues(actual, value) <= 0;
            case ">":
                return actual != null && compareValues(actual, value) > 0;
            case ">=":
                return actual != null && compareValues(actual, value) >= 0;
            default:
                // Operators outside this switch, such as "is null" or "not like", throw here,
                // whereas the platform's QFilter accepts them.
                throw new IllegalArgumentException("unsupported compare operator " + op);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** Orders two values as the database would: dates as dates, numbers as numbers, '1' "1" and true alike; null first. */
    public static int compareValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }
}
