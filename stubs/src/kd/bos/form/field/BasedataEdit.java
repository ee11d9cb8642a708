/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/** A basedata field editor; it records the lookup filters set on it. */
public class BasedataEdit extends Control {
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean filtersSet;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void setQFilter(QFilter filter) {
        setQFilters(filter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(filter)));
    }

    public void setQFilters(List<QFilter> filters) {
        this.qFilters = filters;
        this.filtersSet = true;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Host internal: whether a plugin set a lookup filter. */
    public boolean isFiltersSet() {
        return filtersSet;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Host internal: the listeners a lookup's opening reaches. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }
}
