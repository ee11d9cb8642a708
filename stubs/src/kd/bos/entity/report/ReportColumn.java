/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import kd.bos.entity.Tips;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    private boolean hide;
    private String currencyField;
    private Tips ctlTips;
    private String refBasedataProp;
    private String displayProp;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** The basedata column whose property this column shows, or null. */
    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
