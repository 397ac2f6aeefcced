/*
 * Collects a table's columns, table constraints, foreign keys and dependent tables through the add
 * methods, then renders them as SQL. getCreateStatements puts this table's CREATE TABLE first and
 * follows it with each dependent table's statements, while getDropStatements reverses that order
 * so dependents go first. Every list keeps insertion order, which becomes the order of columns and
 * clauses in the SQL.
 */
package com.velvanix.database.orm.schema.sql.table;

import android.text.TextUtils;

import com.velvanix.database.orm.schema.constraint.ColumnSpec;
import com.velvanix.database.orm.schema.constraint.column.PrimaryKeyConstraint;
import com.velvanix.database.orm.schema.constraint.table.ForeignKeyConstraint;

import java.util.ArrayList;
import java.util.List;

/**
 * A table definition written as SQLite's CREATE TABLE and DROP TABLE.
 */
public class SqlTable implements TableDefinition {
    private final String name;
    private final List<ColumnReference> columns = new ArrayList<>();
    private final List<ColumnSpec> constraints = new ArrayList<>();
    private final List<ForeignKeyConstraint> foreignKeys = new ArrayList<>();
    private final List<TableDefinition> tables = new ArrayList<>();

    public SqlTable(String name) {
        this.name = name;
    }

    @Override
    public String getTableName() {
        return name;
    }

    @Override
    public void addColumn(ColumnReference column) {
        columns.add(column);
    }

    @Override
    public void addConstraint(ColumnSpec constraint) {
        constraints.add(constraint);
    }

    @Override
    public void addForeignKey(ForeignKeyConstraint foreignKey) {
        foreignKeys.add(foreignKey);
    }

    @Override
    public void addTable(TableDefinition table) {
        tables.add(table);
    }

    /**
     * For example "CREATE TABLE T (a INTEGER, b TEXT, UNIQUE (a, b), FOREIGN KEY (a) REFERENCES
     * O (id) ON DELETE CASCADE ON UPDATE NO ACTION)". Several primary key columns make one
     * "PRIMARY KEY (a, b)". A table without columns throws.
     */
    @Override
    public List<String> getCreateStatements() {
        // Without this check an empty table would render "CREATE TABLE T ()".
        if (columns.isEmpty()) throw new IllegalStateException("Table '" + name + "' has no columns");
        List<String> keys = new ArrayList<>();
        // Gathers primary key column names in column order; with two or more, each column is
        // rendered without its own PRIMARY KEY and AUTOINCREMENT and one table-level key replaces
        // them.
        for (ColumnReference column : columns)
            if (column.getField().hasConstraint(PrimaryKeyConstraint.class)) keys.add(column.getField().getColumnName());
        List<String> parts = new ArrayList<>();
        for (ColumnReference column : columns) parts.add(column.toSql(keys.size() < 2));
        // For example columns a and b both marked primary key end in "..., PRIMARY KEY (a, b)"; a
        // single key column keeps its inline PRIMARY KEY.
        if (keys.size() > 1) parts.add("PRIMARY KEY (" + TextUtils.join(", ", keys) + ")");
        // Table constraints follow all column definitions, and foreign keys come last.
        for (ColumnSpec constraint : constraints) parts.add(constraint.toSql());
        for (ForeignKeyConstraint foreignKey : foreignKeys) parts.add(foreignKey.toSql());
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE " + name + " (" + TextUtils.join(", ", parts) + ")");
        // Each dependent may have dependents of its own, so their statements are appended
        // depth-first.
        for (TableDefinition table : tables) statements.addAll(table.getCreateStatements());
        return statements;
    }

    @Override
    public List<String> getDropStatements() {
        List<String> statements = new ArrayList<>();
        // Dependents are dropped before this table, the reverse of creation; IF EXISTS keeps a
        // table that was never created from failing the drop.
        for (TableDefinition table : tables) statements.addAll(table.getDropStatements());
        statements.add("DROP TABLE IF EXISTS " + name);
        return statements;
    }
}
