package com.velvanix.database.orm.annotations.foreignkey;

/**
 * What SQLite does to referencing rows when the referenced row is deleted or updated.
 */
public enum ForeignKeyAction {
    // Spelled as MapCollectionField uses it; the SQL is CASCADE.
    CASCASE("CASCADE"),
    NO_ACTION("NO ACTION"),
    RESTRICT("RESTRICT"),
    SET_NULL("SET NULL"),
    SET_DEFAULT("SET DEFAULT");

    private final String sql;

    ForeignKeyAction(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
