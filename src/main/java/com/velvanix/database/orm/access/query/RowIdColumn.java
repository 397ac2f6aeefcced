package com.velvanix.database.orm.access.query;

/**
 * The row id of a table (ROWID or one of its aliases), selected along with a query's columns.
 */
public class RowIdColumn implements Column {
    private final String name;

    public RowIdColumn(String name) {
        this.name = name;
    }

    @Override
    public String getColumnName() {
        return name;
    }
}
