/* Stand-in of the host platform API (kd.bos). */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** The session: finds the open views by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = views.get(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    /** Host internal: registers an opened view. */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
