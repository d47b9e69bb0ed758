/* Stand-in for the host platform (kd.bos): tolerant value conversion and comparison used by the store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Values {
    private Values() {
    }

    /** A reference value stands for its id; a char for its one-letter string. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        return v instanceof Character ? v.toString() : v;
    }

    public static String str(Object v) {
        v = plain(v);
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public static BigDecimal decimal(Object v) {
        v = plain(v);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        BigDecimal d = decimal(v);
        return d == null ? null : d.longValue();
    }

    public static Boolean bool(Object v) {
        v = plain(v);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date date(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Orders two values: dates as dates, numbers (or a number and a numeric text) as numbers, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        boolean na = a instanceof Number || a instanceof Boolean;
        boolean nb = b instanceof Number || b instanceof Boolean;
        if ((na || nb) && (na || numeric(a)) && (nb || numeric(b))) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** The id key under which a row is found: ids given as numbers or numeric text are one key. */
    public static Object key(Object id) {
        id = plain(id);
        if (id instanceof Number || numeric(id)) {
            return decimal(id).longValue();
        }
        return id;
    }

    public static boolean isEmptyId(Object id) {
        id = plain(id);
        return id == null || "".equals(id) || (key(id) instanceof Long && (Long) key(id) == 0L);
    }

    private static boolean numeric(Object v) {
        return v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }
}
