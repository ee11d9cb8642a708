/* Stand-in of the host platform API (kd.bos): ORM debugging helpers. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;

public class ORMUtil {
    /** Writes the rows to stderr when -Dhost.log=debug; the DataSet is not consumed. */
    public static void dumpDataSet(DataSet ds) {
        if ("debug".equals(System.getProperty("host.log"))) {
            for (Object row : ds.copy()) {
                System.err.println("[DEBUG] dumpDataSet: " + row);
            }
        }
    }
}
