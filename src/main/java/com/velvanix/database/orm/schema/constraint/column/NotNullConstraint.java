/*
 * Renders the NOT NULL column constraint for CREATE TABLE; instances come only from create(),
 * since the constructor is private.
 */
package com.velvanix.database.orm.schema.constraint.column;

import com.velvanix.database.orm.schema.constraint.ColumnSpec;

/**
 * Keeps NULL out of a column.
 */
public final class NotNullConstraint implements ColumnSpec {
    private NotNullConstraint() {
    }

    public static NotNullConstraint create() {
        return new NotNullConstraint();
    }

    @Override
    public String toSql() {
        return "NOT NULL";
    }
}
