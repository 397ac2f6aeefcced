package com.velvanix.database.orm.schema.constraint.column;

import com.velvanix.database.orm.schema.constraint.ColumnSpec;

/**
 * Never reuses a row id of an INTEGER PRIMARY KEY column; it follows PrimaryKeyConstraint.
 */
public final class AutoIncrementConstraint implements ColumnSpec {
    private AutoIncrementConstraint() {
    }

    public static AutoIncrementConstraint create() {
        return new AutoIncrementConstraint();
    }

    @Override
    public String toSql() {
        return "AUTOINCREMENT";
    }
}
