/*
 * Lists a data set's field names in row-meta order, using a LinkedHashSet so that order is kept
 * and repeated names collapse into one; a null data set yields an empty set.
 */
package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;

/**
 * 数据集工具。
 */
public class FaDataSetUtils {

    /**
     * 数据集的字段名，按字段顺序；返回的集合可修改。
     */
    public static Set<String> getFieldsByDataSet(DataSet dataSet) {
        Set<String> fields = new LinkedHashSet<>(16);
        if (dataSet == null) {
            return fields;
        }
        for (Field field : dataSet.getRowMeta().getFields()) {
            fields.add(field.getName());
        }
        return fields;
    }
}
