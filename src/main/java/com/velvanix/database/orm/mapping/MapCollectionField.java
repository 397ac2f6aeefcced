/*
 * Stores an entity's Map field in its own table, named after the entity's table and the field's
 * column, where each row holds the owner's key values in join columns plus one key and one value
 * column. The constructor checks that a map can be created. initialize must run before the other
 * methods, because they all use joinTable, keyColumn, valueColumn and tableName, which it sets.
 * saveCollection queues a delete of the owner's old rows and then an insert of every current
 * entry. loadMap reads the rows that match the owner's keys back into a map obtained from
 * createMap.
 */
package com.velvanix.database.orm.mapping;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.Serializer;
import com.velvanix.database.orm.access.query.Column;
import com.velvanix.database.orm.access.query.RowIdColumn;
import com.velvanix.database.orm.access.query.ValueFactory;
import com.velvanix.database.orm.access.write.SqlOperationQueue;
import com.velvanix.database.orm.annotations.foreignkey.ForeignKeyAction;
import com.velvanix.database.orm.schema.EntityLookup;
import com.velvanix.database.orm.schema.constraint.ColumnSpec;
import com.velvanix.database.orm.schema.constraint.column.AutoIncrementConstraint;
import com.velvanix.database.orm.schema.constraint.column.DefaultValueConstraint;
import com.velvanix.database.orm.schema.constraint.column.NotNullConstraint;
import com.velvanix.database.orm.schema.constraint.column.PrimaryKeyConstraint;
import com.velvanix.database.orm.schema.constraint.table.CheckConstraint;
import com.velvanix.database.orm.schema.constraint.table.ColumnListConstraint;
import com.velvanix.database.orm.schema.constraint.table.ForeignKeyConstraint;
import com.velvanix.database.orm.schema.sql.ConditionSet;
import com.velvanix.database.orm.schema.sql.table.SqlTable;
import com.velvanix.database.orm.schema.sql.table.TableDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A field that represents a {@link java.util.Map} (or 1-n table)
 */
public class MapCollectionField<T extends Entity> extends EntityField<T> {
    /**
     * Created in initialize; their column names are the field's column name plus "_Key" or
     * "_Value".
     */
    private MapColumn<T> keyColumn, valueColumn;
    private JoinTable<T, T> joinTable;
    /**
     * Set as a side effect of hasEmptyConstructor, and reset to null when a default value exists
     * but the type cannot be constructed.
     */
    private Constructor mapConstructor;
    Serializer valueSerializer;
    Serializer keySerializer;
    private MapColumn.StorageMode keyMode, valueMode;
    /**
     * needsRowId is true unless the field's declared type is LinkedHashMap or a subclass of it,
     * and it makes loadMap add a ROWID column to its query. hasDefaultValue is set when the
     * looked-up entity instance already holds a non-null map.
     */
    boolean needsRowId, hasDefaultValue;
    String tableName;

    @SuppressWarnings("Unchecked")
    public MapCollectionField(Class<T> base, String name, MapColumn.StorageMode keyMode, MapColumn.StorageMode valueMode, Field field) {
        super(base, name, field);
        validateMapType();
        this.keyMode = keyMode;
        this.valueMode = valueMode;
        // For example, a field declared as HashMap gives true, and one declared as LinkedHashMap
        // gives false.
        this.needsRowId = !LinkedHashMap.class.isAssignableFrom(field.getType());
    }

    /**
     * The condition is read the other way round when the join table's referenced class is this
     * field's entity class.
     */
    protected ConditionSet buildCursorCondition(Cursor c, JoinTable<?, ?> table) {
        return buildConditionFromCursor(c, table, table.getReferencedClass() == getEntityClass());
    }

    public Serializer getValueSerializer() {
        return valueSerializer;
    }


    /**
     * Relies on hasEmptyConstructor having already stored mapConstructor. It builds and discards
     * one instance just to prove that the constructor can be invoked.
     */
    protected boolean canInstantiate() {
        try {
            return mapConstructor.newInstance() != null;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    /**
     * Adds one equality condition per join column pair and takes its value from the cursor row.
     * When reversed, the condition targets pair.getColumn() and reads the referenced column's name
     * from the cursor; otherwise the two roles swap.
     */
    private ConditionSet buildConditionFromCursor(Cursor c, JoinTable<?, ?> table, boolean isReversed) {
        ConditionSet set = new ConditionSet(new HashSet<>());
        for (JoinTable.JoinColumnPair pair : table.getColumnPairs()) {
            set.add(ValueFactory.createCondition(isReversed ? pair.getColumn() : pair.getReferencedColumn(),
                    c.getString(c.getColumnIndex((isReversed ? pair.getReferencedColumn() : pair.getColumn()).getColumnName()))).build());
        }
        return set;
    }

    @SuppressWarnings("Unchecked")
    protected void validateMapType() {
        final Entity entity = EntityLookup.getInstance(getEntityClass());
        final Class<?> type = getField().getType();
        // The unchecked cast passes the lookup instance to getFieldValue to see whether the field
        // is initialised by default.
        if (entity == null || getFieldValue((T) entity) == null) {
            if (type.isInterface())
                throw new IllegalStateException("When using a Map in an entity you can't use an interface for its static type because the API wouldn't know " +
                        "which class to instantiate otherwise (Class '" + type.getSimpleName() + "' in column '" + getColumnName() + "' of Entity '" + getEntityClass().getSimpleName() + "')");
            if(!hasEmptyConstructor(type))
                throw new IllegalStateException("The Map type '" + type.getSimpleName() + "' used in the column '" + getColumnName() + "' has no empty constructor.");
            if (!canInstantiate())
                throw new IllegalStateException("Cannot invoke the empty constructor of the Map type '" + type.getSimpleName() + "' used in column '" + getColumnName() + "'");
        } else {
            hasDefaultValue = true;
            // Both checks are evaluated for their side effect of setting mapConstructor, which is
            // cleared when either fails.
            if(!hasEmptyConstructor(type)) mapConstructor = null;
            else if(!canInstantiate()) mapConstructor = null;
        }

    }

    /**
     * Class.getConstructor finds only public constructors, so a map type whose no-argument
     * constructor is not public reports false here.
     */
    protected boolean hasEmptyConstructor(Class<?> clazz) {
        boolean result = false;
        try {
            mapConstructor = clazz.getConstructor();
            mapConstructor.setAccessible(true);
            result = mapConstructor != null;
        } catch (NoSuchMethodException ignored) {
        }
        return result;
    }

    public void setValueSerializer(Serializer stringSerializer) {
        this.valueSerializer = stringSerializer;
    }

    public void setKeySerializer(Serializer keySerializer) {
        this.keySerializer = keySerializer;
    }

    @Override
    @SuppressWarnings("Unchecked")
    public void saveCollection(final T entity, SqlOperationQueue writeQueue, SQLiteOpenHelper helper, String name, final Object collection) {
        if (collection == null) return;
        final Map<?, ?> map = (Map) collection;
        if (!isMapChanged(entity, map) && writeQueue.isUpdate()) return;
        if (valueMode == MapColumn.StorageMode.SERIALIZED && getValueSerializer() == null)
            throw new IllegalStateException("Value of map column '" + getColumnName() + "' is SERIALIZED but no serializer is given");

        // Queued before the main operations, this removes every existing row of the owner so that
        // the later insertion fully replaces the stored map.
        writeQueue.addBefore(new SqlOperationQueue.SqlOperation("CollectionDeletion-" + getColumnName()) {
            @Override
            public void execute(SQLiteDatabase db) {
                ConditionSet condition = buildConditionFromEntity(entity, joinTable);
                db.execSQL("DELETE FROM " + tableName + " " + condition.toSql(true), condition.getArguments());
            }
        });
        // An empty map needs only the deletion, which leaves the owner with no rows.
        if (map.size() == 0) return;
        writeQueue.addAfter(new SqlOperationQueue.SqlOperation("CollectionInsertion-" + getColumnName()) {
            @Override
            protected void execute(SQLiteDatabase db) {
                // Sqlite habitually 'counts' from 1 instead of the expected 0 -> +1
                List<String> columns = new ArrayList<>(), values = new ArrayList<>();
                // The owner's key values fill the first placeholders, in the same order as their
                // column names.
                for (JoinTable.JoinColumnPair pair : joinTable.getColumnPairs()) {
                    columns.add(pair.getColumn().getColumnName());
                    values.add(pair.getReferencedColumn().asString(entity));
                }
                columns.add(keyColumn.getColumnName());
                columns.add(valueColumn.getColumnName());
                // One compiled statement serves every entry: the join bindings stay in place while
                // the key and value slots are rebound on each pass.
                SQLiteStatement statement = db.compileStatement(buildInsertSql(tableName, columns.toArray(new String[columns.size()])));
                int index = 1;
                for (String s : values) {
                    statement.bindString(index, s);
                    index++;
                }

                // If a transaction is already open, the inserts join it, and only a transaction
                // started here is committed and ended here.
                boolean transaction = db.inTransaction();
                if (!transaction) db.beginTransaction();
                try {
                    // Key and value are always the last two placeholders. With two join columns,
                    // columns holds four names, so keyIndex is 3 and valueIndex is 4.
                    int keyIndex = columns.size() - 1, valueIndex = columns.size();
                    // SERIALIZED sides are written through their serializer, the others with
                    // toString(), and a null key or value as NULL.
                    if (valueMode == MapColumn.StorageMode.SERIALIZED && keyMode == MapColumn.StorageMode.SERIALIZED) {
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            statement.bindString(keyIndex, keySerializer.serialize(entry.getKey()));
                            statement.bindString(valueIndex, valueSerializer.serialize(entry.getValue()));
                            statement.execute();
                        }
                    } else if (valueMode == MapColumn.StorageMode.SERIALIZED) {
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            bindText(statement, keyIndex, entry.getKey());
                            statement.bindString(valueIndex, valueSerializer.serialize(entry.getValue()));
                            statement.execute();
                        }
                    } else if (keyMode == MapColumn.StorageMode.SERIALIZED) {
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            statement.bindString(keyIndex, keySerializer.serialize(entry.getKey()));
                            bindText(statement, valueIndex, entry.getValue());
                            statement.execute();
                        }
                    } else {
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            bindText(statement, keyIndex, entry.getKey());
                            bindText(statement, valueIndex, entry.getValue());
                            statement.execute();
                        }
                    }
                    if (!transaction) db.setTransactionSuccessful();
                } finally {
                    // Ended even when an insert throws, so the database is not left in an open
                    // transaction.
                    if (!transaction) db.endTransaction();
                    statement.close();
                }
            }
        });
    }

    /**
     * Null becomes SQL NULL rather than the text "null"; anything else is stored as its
     * toString().
     */
    private static void bindText(SQLiteStatement statement, int index, Object value) {
        if (value == null) statement.bindNull(index);
        else statement.bindString(index, value.toString());
    }

    /**
     * The first call for an entity returns true and records the hash. Later calls return true only
     * when the current hash differs, and then store it.
     */
    protected boolean isMapChanged(T entity, Map<?, ?> map) {
        if (map == null) return false;
        // The map's hash code is kept in the entity's metadata to detect changes
        String key = getColumnName() + "_hash";
        if (!hasMetadata(entity) || !getMetadata(entity).containsKey(key)) {
            putMetadata(entity, key, map.hashCode());
            return true; // We don't know if the user changed anything.
        }
        // The new hash is recorded too, so the next save compares against what this one writes.
        if (getMetadataValue(entity, key).equals(map.hashCode())) return false;
        putMetadata(entity, key, map.hashCode());
        return true;
    }

    @Override
    @SuppressWarnings("Unchecked")
    public Class<? extends ColumnSpec>[] getFilterTypes() {
        // Declares the seven constraint types that this field's getFilterTypes reports.
        return new Class[]{
                PrimaryKeyConstraint.class,
                ForeignKeyConstraint.class,
                NotNullConstraint.class,
                DefaultValueConstraint.class,
                CheckConstraint.class,
                ColumnListConstraint.class,
                AutoIncrementConstraint.class
        };
    }

    @Override
    public void buildTable(TableDefinition table) {
        // The map table is built separately from the entity's own table and is then registered on
        // the given definition through addTable.
        final TableDefinition definition = new SqlTable(tableName);
        // The join table contributes the owner-referencing columns. Its foreign key ties each row
        // to the owning entity.
        joinTable.buildTable(definition);
        definition.addColumn(new TableDefinition.ColumnReference(keyColumn));
        definition.addColumn(new TableDefinition.ColumnReference(valueColumn));
        definition.addForeignKey(joinTable.getForeignKeyConstraint());
        Set set = new HashSet<>();
        // The ColumnListConstraint spans every join column plus the key column, but not the value
        // column.
        for (JoinTable.JoinColumnPair pair : joinTable.getColumnPairs()) set.add(pair.getColumn());
        set.add(keyColumn);
        definition.addConstraint(new ColumnListConstraint<>(set));

        table.addTable(definition);
    }

    @Override
    public void initialize() {
        // Join columns are taken from the primary keys, so an entity without any cannot own a map
        // table.
        if (getEntityDescription().getPrimaryKeys().count() == 0) throw new IllegalStateException("To use a collection in an Entity the Entity needs to have at " +
                "least one primary key. Either add primary keys or add a long annotated with @RowID to Entity '" + getEntityClass().getSimpleName() + "'");
        joinTable = new JoinTable<>(getEntityClass(), getEntityDescription().getTableName(), null, getEntityClass(),
                ForeignKeyAction.CASCASE, ForeignKeyAction.NO_ACTION);
        joinTable.addConstraint(PrimaryKeyConstraint.create());
        keyColumn = new MapColumn<>(getEntityClass(), getColumnName() + "_Key", keyMode, null);
        valueColumn = new MapColumn<>(getEntityClass(), getColumnName() + "_Value", valueMode, null);
        // For an entity table "User" and a column "tags", this gives the table "User_tags" with
        // the columns "tags_Key" and "tags_Value".
        this.tableName = getEntityDescription().getTableName() + "_" + getColumnName();
    }

    @Override
    public List<String> getDropStatements(SQLiteOpenHelper helper) {
        // Only the map table is dropped; the entity's own table is left to its own drop
        // statements.
        return Collections.singletonList("DROP TABLE " + tableName);
    }


    @Override
    public Object loadMap(Cursor main, SQLiteOpenHelper helper, String name, T entity) {
        Cursor c;
        if (needsRowId) {
            final Set columns = new HashSet<>();
            // The owner's key conditions are combined with a RowIdColumn in one set and passed as
            // the query's column filter.
            columns.addAll(buildCursorCondition(main, joinTable).getConditions());
            columns.add(new RowIdColumn("ROWID"));
            c = getEntityDescription().query(helper, false, new EntityField[]{keyColumn, valueColumn},
                    tableName, (Column[]) columns.toArray(new Column[columns.size()]));
        } else {
            c = getEntityDescription().query(helper, false, new EntityField[]{keyColumn, valueColumn}, tableName,
                    buildCursorCondition(main, joinTable).asArray());
        }
        // createMap may return the entity's existing map, so any entries already in it stay, and
        // loaded rows with the same key overwrite them.
        final Map map = createMap(entity);

        if (c.moveToFirst()) {
            // The column indexes are looked up once and reused for every row.
            int key = c.getColumnIndex(keyColumn.getColumnName());
            int value = c.getColumnIndex(valueColumn.getColumnName());
            do {
                //noinspection unchecked
                map.put(keyColumn.parseValue(c.getString(key), keySerializer),
                        valueColumn.parseValue(c.getString(value), valueSerializer));
            } while (c.moveToNext());
        }
        c.close();

        return map;
    }

    @Override
    public String asString(T ignored) {
        // A map spans many rows, so it has no single-column text form.
        throw new UnsupportedOperationException("Cannot get a collection as a string");
    }

    /**
     * Builds the delete condition: each join column must equal the owner's value in the referenced
     * column, taken as a string.
     */
    protected ConditionSet buildConditionFromEntity(T on, JoinTable<?, ?> table) {
        ConditionSet set = new ConditionSet(new HashSet<>());
        for (JoinTable.JoinColumnPair pair : table.getColumnPairs()) {
            set.add(ValueFactory.createCondition(pair.getColumn(), pair.getReferencedColumn().asString(on)).build());
        }
        return set;
    }
    @SuppressWarnings("Unchecked")
    protected Map createMap(T entity) {
        if(hasDefaultValue) {
            Map map = entity == null ? null : (Map) getFieldValue(entity);
            if(map != null) return map;
            else if(mapConstructor == null) {
                throw new IllegalStateException("The Map used in the column '" + getColumnName() + "' could not be " +
                        "instantiated. You can fix this by either using a Map which is instantiable or by providing a default value for the Map");
            }
        }
        try {
            return (Map) mapConstructor.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For example, table "T" with columns {"a", "b"} gives "INSERT INTO T (a, b) VALUES (?, ?)". A
     * null table, a null array or an empty array is rejected.
     */
    protected String buildInsertSql(String table, String[] columns) {
        if (table == null || columns == null || columns.length == 0) throw new IllegalArgumentException();
        StringBuilder sql = new StringBuilder();
        StringBuilder values = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i]);
            values.append("?");
            if (i < columns.length - 1) {
                sql.append(", ");
                values.append(", ");
            }
        }
        sql.append(") VALUES (");
        sql.append(values);
        sql.append(")");
        return sql.toString();
    }
}
