/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public FilterGrid(String key, String entityNumber) {
        super(key);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = keys;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Host internal: the listeners a lookup from the grid reaches. */
    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }
}
