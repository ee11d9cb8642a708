/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements java.io.Serializable {
    private String key;
    private LocaleString name;
    private boolean hide;
    private int fieldType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
