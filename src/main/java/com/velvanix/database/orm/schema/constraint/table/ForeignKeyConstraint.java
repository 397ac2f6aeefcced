/*
 * Holds one foreign key and renders it as a CREATE TABLE clause: the constructor checks that the
 * two column lists pair up and copies them, and toSql joins each list with commas and appends the
 * delete and update actions.
 */
package com.velvanix.database.orm.schema.constraint.table;

import android.text.TextUtils;

import com.velvanix.database.orm.annotations.foreignkey.ForeignKeyAction;
import com.velvanix.database.orm.schema.constraint.ColumnSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * A FOREIGN KEY table constraint: columns that reference columns of another table, pairwise.
 */
public class ForeignKeyConstraint implements ColumnSpec {
    private final List<String> columns;
    private final String referencedTable;
    private final List<String> referencedColumns;
    private final ForeignKeyAction onDelete, onUpdate;

    public ForeignKeyConstraint(List<String> columns, String referencedTable, List<String> referencedColumns,
                                ForeignKeyAction onDelete, ForeignKeyAction onUpdate) {
        // Columns pair with referenced columns by position, so ["a", "b"] against ["id"] throws,
        // and an empty list throws because the clause needs at least one column.
        if (columns.isEmpty() || columns.size() != referencedColumns.size())
            throw new IllegalArgumentException("A foreign key needs as many referenced columns as columns, and at least one");
        // Copies, so later changes to the caller's lists can't alter the rendered clause.
        this.columns = new ArrayList<>(columns);
        this.referencedTable = referencedTable;
        this.referencedColumns = new ArrayList<>(referencedColumns);
        this.onDelete = onDelete;
        this.onUpdate = onUpdate;
    }

    @Override
    public String toSql() {
        // For example a, O, id with CASCADE and NO ACTION gives "FOREIGN KEY (a) REFERENCES O (id)
        // ON DELETE CASCADE ON UPDATE NO ACTION".
        return "FOREIGN KEY (" + TextUtils.join(", ", columns) + ") REFERENCES " + referencedTable
                + " (" + TextUtils.join(", ", referencedColumns) + ") ON DELETE " + onDelete.getSql()
                + " ON UPDATE " + onUpdate.getSql();
    }
}
