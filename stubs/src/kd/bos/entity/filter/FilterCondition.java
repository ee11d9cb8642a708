/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a common filter grid. A row compares a field of an entity with a value given as
 * text (numbers as digits; "in" takes comma-separated values; quote text that looks like a number).
 */
public class FilterCondition implements java.io.Serializable {
    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public static class SimpleFilterRow implements java.io.Serializable {
        private String entity;
        private String fieldName;
        private String compareType;
        private String value;

        public SimpleFilterRow() {
        }

        public SimpleFilterRow(String entity, String fieldName, String compareType, String value) {
            this.entity = entity;
            this.fieldName = fieldName;
            this.compareType = compareType;
            this.value = value;
        }

        public String getEntity() {
            return entity;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return entity + " " + fieldName + " " + compareType + " " + value;
        }
    }
}
