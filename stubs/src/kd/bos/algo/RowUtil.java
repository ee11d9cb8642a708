/* Stand-in of the host platform API (kd.bos): row helpers. */
package kd.bos.algo;

import host.ArrayRow;

public class RowUtil {
    public static Object[] toArray(Row row) {
        return ((ArrayRow) row).values().clone();
    }
}
