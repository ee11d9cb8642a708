/*
 * Kinds of report rows, each with the index written to the summarytype column and a localized
 * display name.
 */
package kd.fi.fa.business.enums.report;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表行的合计类型（summarytype 字段的值为 index）。
 */
public enum SumFlagEnum {
    /**
     * 明细行
     */
    NOT_SUM(0),
    /**
     * 小计行
     */
    SUBTOTAL(1),
    /**
     * 合计行
     */
    TOTAL(2);

    private final int index;

    SumFlagEnum(int index) {
        this.index = index;
    }

    /**
     * DepreciationRptQueryServiceImpl writes this index as the summarytype value of its rows.
     */
    public int getIndex() {
        return index;
    }

    public String getName() {
        // NOT_SUM falls to the default branch and is named as a detail row.
        switch (this) {
            case SUBTOTAL:
                return ResManager.loadKDString("小计", "SumFlagEnum_1", "fi-fa-report", new Object[0]);
            case TOTAL:
                return ResManager.loadKDString("合计", "SumFlagEnum_2", "fi-fa-report", new Object[0]);
            default:
                return ResManager.loadKDString("明细", "SumFlagEnum_0", "fi-fa-report", new Object[0]);
        }
    }
}
