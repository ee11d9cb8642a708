/* Stand-in of the host platform API (kd.bos): comparison operators of QFilter. */
package kd.bos.orm.query;

public class QCP {
    public static final String in = "in";
}
