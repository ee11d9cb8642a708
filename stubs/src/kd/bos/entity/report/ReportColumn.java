/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import kd.bos.entity.Tips;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    private boolean hide;
    private String currencyField;
    private Tips ctlTips;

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

    /** The basedata column whose property this column shows: none of the stand-in's columns shows one. */
    public String getRefBasedataProp() {
        return null;
    }

    public String getDisplayProp() {
        return null;
    }
}
