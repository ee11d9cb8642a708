/* Stand-in of the host platform API (kd.bos): a field of a row. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name.toLowerCase();
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
