/* Stand-in of the host platform API (kd.bos): a data type kind. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    public StringType() {
        super("String", "VARCHAR");
    }
}
