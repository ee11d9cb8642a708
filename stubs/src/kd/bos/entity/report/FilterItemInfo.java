/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

public class FilterItemInfo implements java.io.Serializable {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
