package com.velvanix.database.orm.schema.constraint.column;

import com.velvanix.database.orm.schema.constraint.ColumnSpec;

/**
 * Gives a column a default: an SQL expression written by the schema's author (not a bound value).
 */
public final class DefaultValueConstraint implements ColumnSpec {
    private final String expression;

    private DefaultValueConstraint(String expression) {
        this.expression = expression;
    }

    public static DefaultValueConstraint create(String expression) {
        return new DefaultValueConstraint(expression);
    }

    @Override
    public String toSql() {
        return "DEFAULT (" + expression + ")";
    }
}
