// Stand-in for the host platform's QCP: the compare operators of QFilter.
package kd.bos.orm.query;

public class QCP {
    /**
     * Only equals is defined here; the platform's QCP also holds the other operators.
     */
    public static final String equals = "=";
}
