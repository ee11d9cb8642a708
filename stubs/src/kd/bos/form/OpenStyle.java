/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form;

public class OpenStyle implements java.io.Serializable {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
