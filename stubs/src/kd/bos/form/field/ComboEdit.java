/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems;

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
    }

    /** Host internal: the items last set, or null. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
