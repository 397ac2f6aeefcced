package com.velvanix.database.orm.schema.constraint.table;

import com.velvanix.database.orm.schema.constraint.ColumnSpec;

/**
 * A CHECK table constraint: an SQL expression written by the schema's author that every row meets.
 */
public class CheckConstraint implements ColumnSpec {
    private final String expression;

    public CheckConstraint(String expression) {
        this.expression = expression;
    }

    @Override
    public String toSql() {
        return "CHECK (" + expression + ")";
    }
}
