/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements java.io.Serializable {
    private final String type;
    private final LocaleString title;
    private final LocaleString content;
    private final boolean showTitle;
    private final List<?> links;

    public Tips(String type, LocaleString title, LocaleString content, boolean showTitle, List<?> links) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showTitle = showTitle;
        this.links = links;
    }
}
