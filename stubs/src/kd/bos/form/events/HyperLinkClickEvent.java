/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
