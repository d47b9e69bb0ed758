/*
 * Lacks the platform's not_in and is_null operators.
 */
package kd.bos.orm.query;

/* Stand-in for the host platform (kd.bos): filter operators. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_equals = ">=";
    public static final String large_than = ">";
    public static final String less_than = "<";
    public static final String less_equals = "<=";
    public static final String not_equals = "!=";
    public static final String like = "like";
}
