/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Host internal: the listeners a row click reaches. */
    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
