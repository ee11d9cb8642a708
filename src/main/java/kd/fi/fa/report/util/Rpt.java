/*
 * Builds a ReportColumn in one call, setting only its caption, field key and field type.
 */
package kd.fi.fa.report.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

/**
 * 报表列的构造。
 */
public class Rpt {

    /**
     * 一个报表列：标题、字段标识、字段类型（如 text、amount）。
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }
}
