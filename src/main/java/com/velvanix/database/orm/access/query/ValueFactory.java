package com.velvanix.database.orm.access.query;

/**
 * Creates the values of a query: conditions that match a column against a bound value.
 */
public final class ValueFactory {
    private ValueFactory() {
    }

    public static ConditionBuilder createCondition(Column column, String value) {
        return new ConditionBuilder(column, value);
    }

    /**
     * Builds a condition "column = ?" whose value is bound when the query runs.
     */
    public static final class ConditionBuilder {
        private final Column column;
        private final String value;

        private ConditionBuilder(Column column, String value) {
            this.column = column;
            this.value = value;
        }

        public Condition build() {
            return new Condition(column.getColumnName(), value);
        }
    }

    /**
     * A column matched against a value: "name = ?", with the value bound to the placeholder.
     */
    public static final class Condition implements Column {
        private final String name;
        private final String value;

        private Condition(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getColumnName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String toSql() {
            return name + " = ?";
        }
    }
}
