/* Stand-in of the host platform API (kd.bos): a data type kind. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date", "DATE");
    }
}
