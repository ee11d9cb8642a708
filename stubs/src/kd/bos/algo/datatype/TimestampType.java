/* Stand-in of the host platform API (kd.bos): a data type kind. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    public TimestampType() {
        super("Timestamp", "TIMESTAMP");
    }
}
