package com.velvanix.database.orm.mapping;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.access.query.Column;
import com.velvanix.database.orm.access.write.SqlOperationQueue;
import com.velvanix.database.orm.schema.EntityLookup;
import com.velvanix.database.orm.schema.constraint.ColumnSpec;
import com.velvanix.database.orm.schema.sql.table.TableDefinition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A field of an entity: by default a plain value in a column of the entity's table. Subclasses
 * keep their value elsewhere (a map in a side table).
 */
public class EntityField<T extends Entity> implements Column {
    // Each entity's metadata, shared by its fields and weakly keyed, so it goes with the entity. An
    // entity that overrides equals/hashCode is found by them.
    private static final Map<Entity, Map<String, Object>> METADATA =
            Collections.synchronizedMap(new WeakHashMap<Entity, Map<String, Object>>());

    private final Class<T> entityClass;
    private final String name;
    private final Field field;
    private final List<ColumnSpec> constraints = new ArrayList<>();

    /**
     * @param base  the entity class the field belongs to
     * @param name  the column name
     * @param field the Java field holding the value, or null for a column that has none
     */
    public EntityField(Class<T> base, String name, Field field) {
        this.entityClass = base;
        this.name = name;
        this.field = field;
        if (field != null) field.setAccessible(true);
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    public Field getField() {
        return field;
    }

    @Override
    public String getColumnName() {
        return name;
    }

    public EntityDescription<T> getEntityDescription() {
        return EntityLookup.getDescription(entityClass);
    }

    /**
     * How the column stores its value, from the Java field's type; null when there's no such mode.
     */
    public MapColumn.StorageMode getStorageMode() {
        return field == null ? null : MapColumn.StorageMode.forType(field.getType());
    }

    public Object getFieldValue(T entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field '" + field.getName() + "' of Entity '" + entityClass.getSimpleName() + "'", e);
        }
    }

    /**
     * Adds a constraint to the column, unless it is of one of the kinds getFilterTypes() leaves out.
     */
    public void addConstraint(ColumnSpec constraint) {
        for (Class<? extends ColumnSpec> type : getFilterTypes())
            if (type.isInstance(constraint)) return;
        constraints.add(constraint);
    }

    public boolean hasConstraint(Class<? extends ColumnSpec> type) {
        for (ColumnSpec constraint : constraints)
            if (type.isInstance(constraint)) return true;
        return false;
    }

    public List<ColumnSpec> getConstraints() {
        return Collections.unmodifiableList(constraints);
    }

    /**
     * The kinds of constraint that don't apply to this field; addConstraint leaves them out.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends ColumnSpec>[] getFilterTypes() {
        return new Class[0];
    }

    /**
     * Prepares the field once the entity's description can be read; a plain column needs nothing.
     */
    public void initialize() {
    }

    /**
     * Adds what the field stores to the entity's table: a plain column adds itself.
     */
    public void buildTable(TableDefinition table) {
        table.addColumn(new TableDefinition.ColumnReference(this));
    }

    /**
     * Statements that drop what the field keeps outside the entity's table: none for a plain column.
     */
    public List<String> getDropStatements(SQLiteOpenHelper helper) {
        return Collections.emptyList();
    }

    /**
     * Queues the writes of a value kept outside the entity's row. A plain column is written with
     * the row, so it queues nothing.
     *
     * @param name       the entity's table name
     * @param collection the field's value
     */
    public void saveCollection(T entity, SqlOperationQueue writeQueue, SQLiteOpenHelper helper, String name, Object collection) {
    }

    /**
     * Loads a value kept outside the entity's row, for the row main is on. A plain column keeps
     * none: null.
     *
     * @param name the entity's table name
     */
    public Object loadMap(Cursor main, SQLiteOpenHelper helper, String name, T entity) {
        return null;
    }

    /**
     * The field's value as the text stored in its column, or null.
     */
    public String asString(T entity) {
        Object value = getFieldValue(entity);
        return value == null ? null : value.toString();
    }

    protected boolean hasMetadata(T entity) {
        return METADATA.containsKey(entity);
    }

    protected Map<String, Object> getMetadata(T entity) {
        return METADATA.get(entity);
    }

    protected void putMetadata(T entity, String key, Object value) {
        synchronized (METADATA) {
            Map<String, Object> metadata = METADATA.get(entity);
            if (metadata == null) {
                metadata = new HashMap<>();
                METADATA.put(entity, metadata);
            }
            metadata.put(key, value);
        }
    }

    protected Object getMetadataValue(T entity, String key) {
        Map<String, Object> metadata = METADATA.get(entity);
        return metadata == null ? null : metadata.get(key);
    }
}
