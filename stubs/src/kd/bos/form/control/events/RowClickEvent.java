/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    public RowClickEvent(Object source) {
        super(source);
    }
}
