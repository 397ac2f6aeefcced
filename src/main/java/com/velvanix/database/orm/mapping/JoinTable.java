package com.velvanix.database.orm.mapping;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.annotations.foreignkey.ForeignKeyAction;
import com.velvanix.database.orm.schema.EntityLookup;
import com.velvanix.database.orm.schema.constraint.ColumnSpec;
import com.velvanix.database.orm.schema.constraint.table.ForeignKeyConstraint;
import com.velvanix.database.orm.schema.sql.table.TableDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns by which a table of A's joins the table of B: one column for each referenced
 * column of B, and the foreign key over them.
 */
public class JoinTable<A extends Entity, B extends Entity> {
    private final Class<A> entityClass;
    private final String referencedTable;
    private final String columnPrefix;
    private final Class<B> referencedClass;
    private final ForeignKeyAction onDelete, onUpdate;
    private final List<Class<? extends ColumnSpec>> referencedTypes = new ArrayList<>();
    private List<JoinColumnPair<A, B>> columnPairs;

    /**
     * @param entityClass     the entity class the joining columns belong to
     * @param referencedTable the table of referencedClass
     * @param columnPrefix    put before each referenced column's name to name the joining
     *                        column; null keeps the referenced names
     * @param onDelete        what a delete of the referenced row does to the joining rows
     * @param onUpdate        what an update of the referenced columns does to the joining rows
     */
    public JoinTable(Class<A> entityClass, String referencedTable, String columnPrefix, Class<B> referencedClass,
                     ForeignKeyAction onDelete, ForeignKeyAction onUpdate) {
        this.entityClass = entityClass;
        this.referencedTable = referencedTable;
        this.columnPrefix = columnPrefix;
        this.referencedClass = referencedClass;
        this.onDelete = onDelete;
        this.onUpdate = onUpdate;
    }

    /**
     * Joins only the referenced columns that carry a constraint of this kind; with
     * PrimaryKeyConstraint.create(), the referenced primary keys.
     */
    public void addConstraint(ColumnSpec constraint) {
        referencedTypes.add(constraint.getClass());
        columnPairs = null;
    }

    public Class<B> getReferencedClass() {
        return referencedClass;
    }

    /**
     * One pair for each column of referencedClass's description that carries every kind added by
     * addConstraint, in the description's order; built on the first call.
     */
    public List<JoinColumnPair<A, B>> getColumnPairs() {
        if (columnPairs == null) {
            List<JoinColumnPair<A, B>> pairs = new ArrayList<>();
            for (EntityField<B> referenced : EntityLookup.getDescription(referencedClass).getFields()) {
                if (!carriesReferencedTypes(referenced)) continue;
                String name = columnPrefix == null ? referenced.getColumnName() : columnPrefix + referenced.getColumnName();
                pairs.add(new JoinColumnPair<>(new MapColumn<>(entityClass, name, referenced.getStorageMode(), null), referenced));
            }
            columnPairs = Collections.unmodifiableList(pairs);
        }
        return columnPairs;
    }

    private boolean carriesReferencedTypes(EntityField<B> referenced) {
        for (Class<? extends ColumnSpec> type : referencedTypes)
            if (!referenced.hasConstraint(type)) return false;
        return true;
    }

    /**
     * Adds the joining columns to table.
     */
    public void buildTable(TableDefinition table) {
        for (JoinColumnPair<A, B> pair : getColumnPairs()) table.addColumn(new TableDefinition.ColumnReference(pair.getColumn()));
    }

    /**
     * The foreign key from the joining columns to the referenced ones.
     */
    public ForeignKeyConstraint getForeignKeyConstraint() {
        List<String> columns = new ArrayList<>(), referencedColumns = new ArrayList<>();
        for (JoinColumnPair<A, B> pair : getColumnPairs()) {
            columns.add(pair.getColumn().getColumnName());
            referencedColumns.add(pair.getReferencedColumn().getColumnName());
        }
        return new ForeignKeyConstraint(columns, referencedTable, referencedColumns, onDelete, onUpdate);
    }

    /**
     * A joining column and the column of B it holds the value of.
     */
    public static class JoinColumnPair<A extends Entity, B extends Entity> {
        private final MapColumn<A> column;
        private final EntityField<B> referencedColumn;

        public JoinColumnPair(MapColumn<A> column, EntityField<B> referencedColumn) {
            this.column = column;
            this.referencedColumn = referencedColumn;
        }

        public MapColumn<A> getColumn() {
            return column;
        }

        public EntityField<B> getReferencedColumn() {
            return referencedColumn;
        }
    }
}
