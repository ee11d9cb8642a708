/* Stand-in of the host platform API (kd.bos): field data types. */
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType implements Serializable {
    public static final DataType IntegerType = new IntegralType("Integer", "INT");
    public static final DataType LongType = new IntegralType("Long", "BIGINT");
    public static final DataType BigDecimalType = new FractionalType("BigDecimal", "DECFLOAT");
    public static final DataType BooleanType = new BooleanType();
    public static final DataType StringType = new StringType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();

    private final String name;
    private final String sqlType;

    protected DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    /** Internal: the H2 column type. */
    public String getSqlType() {
        return sqlType;
    }

    @Override
    public String toString() {
        return name;
    }
}
