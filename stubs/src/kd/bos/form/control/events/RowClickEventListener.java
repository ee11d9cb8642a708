/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
