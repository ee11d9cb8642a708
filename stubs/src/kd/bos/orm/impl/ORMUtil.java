/* Stand-in of the host platform API (kd.bos): ORM debugging helpers, which write nothing here. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;

public class ORMUtil {
    /** A debugging dump of the rows: the stand-in writes none. */
    public static void dumpDataSet(DataSet ds) {
    }
}
