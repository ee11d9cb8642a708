/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/** A form plugin: the host sets its view and raises the form events on it. */
public class AbstractFormPlugin {
    private IFormView view;
    private final List<String> itemClickKeys = new ArrayList<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getService(IPageCache.class);
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addItemClickListeners(String... keys) {
        itemClickKeys.addAll(java.util.Arrays.asList(keys));
    }

    /** Host internal: the toolbars this plugin listens to. */
    public List<String> getItemClickKeys() {
        return itemClickKeys;
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void itemClick(ItemClickEvent evt) {
    }
}
