/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** Raised for each cell of a report row before it is shown; the source is the column. */
public class PackageDataEvent extends EventObject {
    private final Object formatValue;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object column, Object formatValue) {
        super(column);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
