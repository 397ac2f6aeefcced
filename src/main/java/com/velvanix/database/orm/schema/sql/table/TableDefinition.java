package com.velvanix.database.orm.schema.sql.table;

import com.velvanix.database.orm.mapping.EntityField;
import com.velvanix.database.orm.mapping.MapColumn;
import com.velvanix.database.orm.schema.constraint.ColumnSpec;
import com.velvanix.database.orm.schema.constraint.column.AutoIncrementConstraint;
import com.velvanix.database.orm.schema.constraint.column.PrimaryKeyConstraint;
import com.velvanix.database.orm.schema.constraint.table.ForeignKeyConstraint;

import java.util.List;

/**
 * A table being defined: its columns, constraints and foreign keys, and the tables that go with it.
 */
public interface TableDefinition {
    String getTableName();

    void addColumn(ColumnReference column);

    /**
     * Adds a table constraint, e.g. a ColumnListConstraint or a CheckConstraint.
     */
    void addConstraint(ColumnSpec constraint);

    void addForeignKey(ForeignKeyConstraint foreignKey);

    /**
     * Adds a table that goes with this one (e.g. a map's side table); it is created after this
     * table and dropped before it.
     */
    void addTable(TableDefinition table);

    /**
     * CREATE TABLE for this table, then for each added table.
     */
    List<String> getCreateStatements();

    /**
     * DROP TABLE for each added table, then for this table.
     */
    List<String> getDropStatements();

    /**
     * A column of the table, defined by an entity field: its name, the SQL type of its storage
     * mode and the field's constraints.
     */
    class ColumnReference {
        private final EntityField<?> field;

        public ColumnReference(EntityField<?> field) {
            this.field = field;
        }

        public EntityField<?> getField() {
            return field;
        }

        /**
         * @param withPrimaryKey false leaves out the column's PrimaryKeyConstraint and
         *                       AutoIncrementConstraint, for a key over several columns
         */
        public String toSql(boolean withPrimaryKey) {
            MapColumn.StorageMode mode = field.getStorageMode();
            if (mode == null)
                throw new IllegalStateException("Column '" + field.getColumnName() + "' has no type that can be stored");
            StringBuilder sql = new StringBuilder(field.getColumnName()).append(' ').append(mode.getSqlType());
            for (ColumnSpec constraint : field.getConstraints()) {
                if (!withPrimaryKey && (constraint instanceof PrimaryKeyConstraint || constraint instanceof AutoIncrementConstraint))
                    continue;
                sql.append(' ').append(constraint.toSql());
            }
            return sql.toString();
        }
    }
}
