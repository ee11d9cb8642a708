/* Stand-in of the host platform API (kd.bos): runs the given SQL, as written, on the stand-in's H2 database. */
package kd.bos.db;

import kd.bos.algo.DataSet;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new DataSet(sql.getSql(), new java.util.ArrayList<>(sql.getParams()));
    }
}
