package com.velvanix.database.orm.access.query;

/**
 * A column as a query names it: selected, or matched against a value when it is a condition.
 */
public interface Column {
    String getColumnName();
}
