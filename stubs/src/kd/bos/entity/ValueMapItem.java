/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A combo field item: stored value and display name. */
public class ValueMapItem implements java.io.Serializable {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
