/* Stand-in of the host platform API (kd.bos): database route; one database here. */
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
