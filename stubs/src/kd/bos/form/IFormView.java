/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    <T extends Control> T getControl(String key);

    void updateView(String key);

    <T> T getService(Class<T> type);
}
