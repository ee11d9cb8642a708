/* Stand-in of the host platform API (kd.bos): ORM debugging helpers. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;

public class ORMUtil {
    /** Writes the rows to stderr when -Dhost.log=info; the DataSet is not consumed. */
    public static void dumpDataSet(DataSet ds) {
        if ("info".equals(System.getProperty("host.log"))) {
            for (Object row : ds.copy()) {
                System.err.println("[INFO] dumpDataSet: " + row);
            }
        }
    }
}
