/* Host runner internals (not host API): the view of an open form; it records what the plugins ask of it. */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

public class FormView implements IReportView {
    private static long pageSeq;
    final FormDef def;
    final FormModel model;
    final FormShowParameter showParameter;
    final String pageId;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, Control> controls = new LinkedHashMap<>();
    final Map<String, Boolean> visibility = new LinkedHashMap<>();
    final List<String> messages = new ArrayList<>();
    final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Consumer<String> out;
    ReportQueryParam queryParam = new ReportQueryParam();
    /** The query plugin of the last query, and per report row the columns without a hyperlink. */
    AbstractReportListDataPlugin queryPlugin;
    final List<Set<String>> noLink = new ArrayList<>();

    public FormView(FormDef def, FormShowParameter showParameter, Consumer<String> out) {
        this.def = def;
        this.showParameter = showParameter;
        this.out = out;
        synchronized (FormView.class) {
            pageId = "page" + (++pageSeq);
        }
        model = new FormModel(def);
        model.view = this;
        for (FormDef.FieldDef f : def.fields) {
            Control c = f.kind.endsWith("basedata") ? new BasedataEdit(f.key)
                    : "combo".equals(f.kind) ? new ComboEdit(f.key) : new Control(f.key);
            controls.put(f.key, c);
        }
        if (def.sortItems != null) {
            controls.put(FormModel.SORT_ENTRY, new EntryGrid(FormModel.SORT_ENTRY));
            controls.put("ordfield", new ComboEdit("ordfield"));
            controls.put("ordtype", new ComboEdit("ordtype"));
        }
        if (def.filterGrid != null) {
            controls.put("filtergridap", new FilterGrid("filtergridap", def.filterGrid));
        }
        if (def.isReport()) {
            controls.put("reportlistap", new ReportList("reportlistap"));
        }
        controls.put("toolbarap", new Control("toolbarap"));
    }

    void propertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(args);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return def.id;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * The message is only recorded in messages and handed to out in this stub; the platform's view
     * shows the tip on the client page.
     */
    @Override
    public void showTipNotification(String msg) {
        messages.add("TIP: " + msg);
        out.accept("TIP: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("ERROR: " + msg);
        out.accept("ERROR: " + msg);
    }

    /**
     * Visibility is only recorded per key in this stub; unlike the platform's view, no control on
     * the page is shown or hidden.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, Boolean.TRUE.equals(visible));
        }
    }

    /**
     * The parameter is only recorded in shownForms in this stub; no form is opened, unlike the
     * platform's view.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * An empty body in this stub, whereas the platform's view sends the control's current state to
     * the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IPageCache.class) {
            return null;
        }
        return (T) new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }
}
