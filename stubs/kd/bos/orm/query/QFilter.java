// Stand-in for the host platform's QFilter: a condition on fields, evaluated in memory against records.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

public class QFilter {
    private static final Map<String, QFilter> EXPRESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong COUNTER = new AtomicLong();

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsField;
    // Conditions joined left to right: {Boolean and, QFilter}.
    private final List<Object[]> nests = new ArrayList<>();
    private String expression;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    // valueIsField: value is the path of another field to compare with.
    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = asList(value);
        this.valueIsField = valueIsField;
    }

    private static Object asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {Boolean.FALSE, other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    // True when no row of the entry matches the filter.
    public static QFilter notExists(String entryKey, QFilter filter) {
        return new QFilter(entryKey, "not exists", filter);
    }

    // A compound filter (joined by "and" or "or") splits into its simple conditions.
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value, valueIsField));
        for (Object[] nest : nests) {
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public String getProperty() {
        return property;
    }

    // As written: "org in [1, 3] and (turns = 1)"; the example prints the filters of a lookup so.
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value);
        }
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " and (" : " or (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    // A handle that DataSet.filter turns back into this filter.
    public String tryConvertToAlgoExpression() {
        if (expression == null) {
            // The result is only a handle into this registry, which keeps every converted filter
            // for as long as the class lives, whereas the platform's method returns expression
            // text for its algo engine.
            expression = "qfilter@" + COUNTER.incrementAndGet();
            EXPRESSIONS.put(expression, this);
        }
        return expression;
    }

    public static QFilter fromAlgoExpression(String expr) {
        QFilter filter = EXPRESSIONS.get(expr);
        if (filter == null) {
            throw new KDException("unknown filter expression " + expr);
        }
        return filter;
    }

    public boolean test(DynamicObject record) {
        return Store.matches(toArray(), record);
    }

    // rows: the entry rows bound for this test (entry key to row, null for an empty entry);
    // a path through an entry not bound here matches when any of its rows matches.
    public boolean test(DynamicObject record, Map<String, DynamicObject> rows) {
        boolean result = testSelf(record, rows);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and == result) {
                result = ((QFilter) nest[1]).test(record, rows);
            }
        }
        return result;
    }

    // The entries of the type that this filter's paths go through (outside not exists).
    public void entries(DynamicObjectType type, Set<String> into) {
        if (!"not exists".equals(cp)) {
            Store.entryOf(type, property, into);
            if (valueIsField) {
                Store.entryOf(type, (String) value, into);
            }
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).entries(type, into);
        }
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> rows) {
        if ("not exists".equals(cp)) {
            DynamicObjectType type = record.getDynamicObjectType();
            if (type.getProperty(property) instanceof EntryProp) {
                for (DynamicObject row : record.getDynamicObjectCollection(property)) {
                    Map<String, DynamicObject> bound = new HashMap<>(rows);
                    bound.put(property, row);
                    if (((QFilter) value).test(record, bound)) {
                        return false;
                    }
                }
            }
            return true;
        }
        List<Object> left = Store.values(record, property, rows);
        List<Object> right = valueIsField ? Store.values(record, (String) value, rows)
            : Collections.singletonList(value);
        for (Object l : left) {
            for (Object r : right) {
                if (match(Store.plain(l), Store.plain(r))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean match(Object l, Object r) {
        switch (cp) {
            case "=":
                return Store.compare(l, r) == 0;
            case "!=":
            case "<>":
                return Store.compare(l, r) != 0;
            case "in":
                return in(l, r);
            case "not in":
                return !in(l, r);
            case ">":
                return l != null && r != null && Store.compare(l, r) > 0;
            case ">=":
                return l != null && r != null && Store.compare(l, r) >= 0;
            case "<":
                return l != null && r != null && Store.compare(l, r) < 0;
            case "<=":
                return l != null && r != null && Store.compare(l, r) <= 0;
            case "like":
                return l != null && r != null && like(String.valueOf(l), String.valueOf(r));
            case "is null":
                return l == null;
            default:
                // Any operator not listed here throws, though the platform's QFilter accepts more.
                throw new KDException("unknown compare operator " + cp);
        }
    }

    private static boolean in(Object l, Object r) {
        if (!(r instanceof List)) {
            return Store.compare(l, r) == 0;
        }
        for (Object item : (List<?>) r) {
            if (Store.compare(l, Store.plain(item)) == 0) {
                return true;
            }
        }
        return false;
    }

    // % is any text, _ one character.
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }
}
