package com.velvanix.database.orm.schema.constraint;

/**
 * A constraint of a column or of a table, as written in CREATE TABLE.
 */
public interface ColumnSpec {
    String toSql();
}
