package com.velvanix.database.orm.mapping;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.access.query.Column;
import com.velvanix.database.orm.access.query.ValueFactory;
import com.velvanix.database.orm.annotations.PrimaryKey;
import com.velvanix.database.orm.schema.constraint.column.PrimaryKeyConstraint;
import com.velvanix.database.orm.schema.sql.ConditionSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An entity class as the ORM sees it: its table is named after the class's simple name, its
 * columns are its fields of a type a StorageMode stores, and those annotated @PrimaryKey are its
 * primary keys.
 */
public class EntityDescription<T extends Entity> {
    private final String tableName;
    private final FieldList<T> fields, primaryKeys;

    public EntityDescription(Class<T> entityClass) {
        this.tableName = entityClass.getSimpleName();
        List<EntityField<T>> fields = new ArrayList<>(), primaryKeys = new ArrayList<>();
        // Static, transient and synthetic fields, and those of other types (e.g. maps), are no columns.
        for (Class<?> type = entityClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || MapColumn.StorageMode.forType(field.getType()) == null) continue;
                EntityField<T> column = new EntityField<>(entityClass, field.getName(), field);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    column.addConstraint(PrimaryKeyConstraint.create());
                    primaryKeys.add(column);
                }
                fields.add(column);
            }
        }
        this.fields = new FieldList<>(fields);
        this.primaryKeys = new FieldList<>(primaryKeys);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The columns of the entity's table, the subclass's fields before the superclass's.
     */
    public FieldList<T> getFields() {
        return fields;
    }

    public FieldList<T> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Selects the columns of fields from table. Each condition among columns (see ValueFactory)
     * must hold, with its value bound; any other column (e.g. a RowIdColumn) is selected as well.
     */
    public Cursor query(SQLiteOpenHelper helper, boolean distinct, EntityField<?>[] fields, String table, Column... columns) {
        List<String> selected = new ArrayList<>();
        for (EntityField<?> field : fields) selected.add(field.getColumnName());
        ConditionSet conditions = new ConditionSet(new LinkedHashSet<ValueFactory.Condition>());
        for (Column column : columns) {
            if (column instanceof ValueFactory.Condition) conditions.add((ValueFactory.Condition) column);
            else selected.add(column.getColumnName());
        }
        String where = conditions.toSql(false);
        return helper.getReadableDatabase().query(distinct, table, selected.toArray(new String[selected.size()]),
                where.isEmpty() ? null : where, conditions.getArguments(), null, null, null, null);
    }

    /**
     * An unmodifiable list of fields that can count them.
     */
    public static final class FieldList<T extends Entity> extends AbstractList<EntityField<T>> {
        private final List<EntityField<T>> fields;

        private FieldList(List<EntityField<T>> fields) {
            this.fields = fields;
        }

        public int count() {
            return fields.size();
        }

        @Override
        public EntityField<T> get(int index) {
            return fields.get(index);
        }

        @Override
        public int size() {
            return fields.size();
        }
    }
}
