package com.velvanix.database.orm.schema.constraint.column;

import com.velvanix.database.orm.schema.constraint.ColumnSpec;

/**
 * Makes a column the primary key of its table.
 */
public final class PrimaryKeyConstraint implements ColumnSpec {
    private PrimaryKeyConstraint() {
    }

    public static PrimaryKeyConstraint create() {
        return new PrimaryKeyConstraint();
    }

    @Override
    public String toSql() {
        return "PRIMARY KEY";
    }
}
