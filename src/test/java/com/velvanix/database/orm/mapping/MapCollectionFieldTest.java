/*
 * Robolectric tests for MapCollectionField, which stores an entity's Map field in a side table
 * named after the entity and the field. Each test opens a fresh in-memory database and builds the
 * entity's own columns and the side table through buildTable. It then drives saveCollection
 * through an SqlOperationQueue and reads the map back with loadMap from a cursor on the owner's
 * row. The checks cover the side table's shape and constraints, replacement on update, change
 * detection against the last save, serialized values, composite owner keys and the errors raised
 * for unusable map types.
 */
package com.velvanix.database.orm.mapping;

import static com.velvanix.database.orm.mapping.MapColumn.StorageMode.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.Serializer;
import com.velvanix.database.orm.access.write.SqlOperationQueue;
import com.velvanix.database.orm.annotations.PrimaryKey;
import com.velvanix.database.orm.schema.EntityLookup;
import com.velvanix.database.orm.schema.sql.table.SqlTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MapCollectionFieldTest {
    /**
     * Has a single primary key and a concrete HashMap field, so it needs no serializer and no
     * initial map instance.
     */
    public static class Person implements Entity {
        @PrimaryKey long id;
        HashMap<String, Integer> tags;
    }
    /**
     * With two primary keys, the side table carries both as the owner key. The field is declared
     * as the Map interface but given an initial LinkedHashMap, unlike Bad below.
     */
    public static class Shape implements Entity {
        @PrimaryKey String code;
        @PrimaryKey int version;
        Map<Integer, List<String>> tags = new LinkedHashMap<>();
    }
    /**
     * Declares the interface type without an initial value, which initialize refuses.
     */
    public static class Bad implements Entity { @PrimaryKey long id; Map<String, String> tags; }
    /**
     * NoCtor has no no-argument constructor and Abstract cannot be instantiated, so both are
     * refused as map types.
     */
    public static class NoCtor extends HashMap<String, String> { public NoCtor(int i) {} }
    public abstract static class Abstract extends HashMap<String, String> { public Abstract() {} }
    public static class WithNoCtor implements Entity { @PrimaryKey long id; NoCtor tags; }
    public static class WithAbstract implements Entity { @PrimaryKey long id; Abstract tags; }
    /**
     * Has no primary key, so its side table would have nothing to reference.
     */
    public static class NoKey implements Entity { HashMap<String, String> tags; }

    /**
     * Stores a list as its elements joined by commas, so the list p, q is written as "p,q" and
     * split back on commas when read.
     */
    static final Serializer<List<String>> LIST = new Serializer<List<String>>() {
        public String serialize(List<String> v) { return String.join(",", v); }
        public List<String> deserialize(String t) { return Arrays.asList(t.split(",")); }
    };

    SQLiteOpenHelper h;
    SQLiteDatabase db;

    @Before public void open() {
        // A null name gives an in-memory database that is discarded when the helper closes.
        // onCreate and onUpgrade do nothing because each test creates its own tables.
        h = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {}
            @Override public void onUpgrade(SQLiteDatabase d, int o, int n) {}
        };
        db = h.getWritableDatabase();
        // SQLite leaves foreign keys off by default; without this line the orphan-insert and
        // cascade-delete checks below would not hold.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @After public void close() { h.close(); }

    <T extends Entity> MapCollectionField<T> field(Class<T> cls, MapColumn.StorageMode k, MapColumn.StorageMode v) throws Exception {
        // initialize checks the map type and the entity's primary key, which is where the refused
        // cases throw.
        MapCollectionField<T> f = new MapCollectionField<>(cls, "tags", k, v, cls.getDeclaredField("tags"));
        f.initialize();
        return f;
    }

    <T extends Entity> MapCollectionField<T> created(Class<T> cls, MapColumn.StorageMode k, MapColumn.StorageMode v) throws Exception {
        MapCollectionField<T> f = field(cls, k, v);
        SqlTable t = new SqlTable(cls.getSimpleName());
        // The entity's own columns are built first, so the owner table exists for the side table's
        // foreign key; the map field then adds its side table.
        for (EntityField<T> c : EntityLookup.getDescription(cls).getFields()) c.buildTable(t);
        f.buildTable(t);
        for (String s : t.getCreateStatements()) db.execSQL(s);
        return f;
    }

    <T extends Entity> boolean save(MapCollectionField<T> f, T e, Map<?, ?> m, boolean update) {
        // The flag marks the save as an update. save reports whether anything was queued before
        // running the queue, so a false result means change detection skipped the write.
        SqlOperationQueue q = new SqlOperationQueue(update);
        f.saveCollection(e, q, h, e.getClass().getSimpleName(), m);
        boolean queued = !q.isEmpty();
        q.execute(db);
        return queued;
    }

    <T extends Entity> Object load(MapCollectionField<T> f, String table, T e, String where) {
        // loadMap reads the owner key from the cursor's current row, so the cursor must first be
        // moved onto that row.
        Cursor main = db.rawQuery("SELECT * FROM " + table + " WHERE " + where, null);
        assertTrue(main.moveToFirst());
        return f.loadMap(main, h, table, e);
    }

    long rows(String table, String where) {
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    /**
     * Inserts the owner row first, because side rows need it to satisfy the foreign key. It copies
     * the map into a HashMap so the test can mutate it, since Map.of results are immutable.
     */
    Person person(long id, Map<String, Integer> tags) {
        Person p = new Person();
        p.id = id;
        p.tags = new HashMap<>(tags);
        db.execSQL("INSERT INTO Person (id) VALUES (" + id + ")");
        return p;
    }

    @Test public void buildTableCreatesSideTableKeyedByOwnerAndMapKey() throws Exception {
        created(Person.class, STRING, INTEGER);
        Cursor c = db.rawQuery("PRAGMA table_info(Person_tags)", null);
        StringBuilder cols = new StringBuilder();
        while (c.moveToNext()) cols.append(c.getString(1)).append(' ').append(c.getString(2)).append(';');
        // The side table copies the owner's key column, then adds the tags_Key and tags_Value
        // columns.
        assertEquals("id INTEGER;tags_Key TEXT;tags_Value INTEGER;", cols.toString());
        db.execSQL("INSERT INTO Person (id) VALUES (7), (8)");
        db.execSQL("INSERT INTO Person_tags VALUES (7, 'a', 1), (7, 'b', 1), (8, 'a', 1)");
        // Rows are unique per owner and map key, so a second 'a' for owner 7 fails; owner 9 has no
        // Person row, so the foreign key rejects it.
        assertThrows(SQLiteConstraintException.class, () -> db.execSQL("INSERT INTO Person_tags VALUES (7, 'a', 2)"));
        assertThrows(SQLiteConstraintException.class, () -> db.execSQL("INSERT INTO Person_tags VALUES (9, 'c', 1)"));
        // Deleting owner 7 removes its two side rows by cascade, leaving only owner 8's row.
        db.execSQL("DELETE FROM Person WHERE id = 7");
        assertEquals(1, rows("Person_tags", null));
    }

    @Test public void savesLoadsReplacesAndEmptiesPlainMap() throws Exception {
        MapCollectionField<Person> f = created(Person.class, STRING, INTEGER);
        Person p = person(7, Map.of("x", 1, "y", 2));
        assertTrue(save(f, p, p.tags, false));
        assertEquals(2, rows("Person_tags", "id = 7"));
        assertEquals(p.tags, load(f, "Person", null, "id = 7"));
        // An update whose map is unchanged since the last save queues nothing.
        assertFalse(save(f, p, p.tags, true));
        p.tags.remove("x");
        p.tags.put("zz", 30);
        assertTrue(save(f, p, p.tags, true));
        assertEquals(p.tags, load(f, "Person", null, "id = 7"));
        // The changed map replaces the old rows: "x" is gone and "zz" is added, still two rows in
        // all.
        assertEquals(2, rows("Person_tags", null));
        p.tags.put("none", null);
        // A null value and a null key both survive the save and the load.
        p.tags.put(null, 4);
        assertTrue(save(f, p, p.tags, true));
        assertEquals(p.tags, load(f, "Person", null, "id = 7"));
        p.tags.clear();
        // An empty map leaves no side rows for the owner.
        save(f, p, p.tags, true);
        assertEquals(0, rows("Person_tags", null));
    }

    @Test public void serializedValuesRoundTripPerOwnerOfCompositeKey() throws Exception {
        MapCollectionField<Shape> f = created(Shape.class, INTEGER, SERIALIZED);
        f.setValueSerializer(LIST);
        // The two owners share the code "sq" and differ only by version, so each save and load
        // must use both key columns.
        db.execSQL("INSERT INTO Shape (code, version) VALUES ('sq', 2), ('sq', 3)");
        Shape a = new Shape(), b = new Shape();
        a.code = b.code = "sq";
        a.version = 2;
        b.version = 3;
        a.tags.put(1, List.of("p", "q"));
        a.tags.put(2, List.of("r"));
        b.tags.put(1, List.of("z"));
        save(f, a, a.tags, false);
        save(f, b, b.tags, false);
        // The value column holds the serializer's text, "p,q" for the list p, q.
        assertEquals(1, rows("Shape_tags", "version = 2 AND tags_Key = 1 AND tags_Value = 'p,q'"));
        a.tags.remove(2);
        save(f, a, a.tags, true);
        // Removing key 2 from version 2 must leave version 3's entry intact.
        assertEquals(a.tags, load(f, "Shape", new Shape(), "version = 2"));
        assertEquals(b.tags, load(f, "Shape", new Shape(), "version = 3"));
    }

    @Test public void interfaceWithoutDefaultIsRefusedAndDropRemovesSideTable() throws Exception {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> field(Bad.class, STRING, STRING));
        // The message names the class, the column and the entity at its end.
        assertTrue(e.getMessage().startsWith("When using a Map in an entity you can't use an interface"));
        assertTrue(e.getMessage().endsWith("(Class 'Map' in column 'tags' of Entity 'Bad')"));
        MapCollectionField<Person> f = created(Person.class, STRING, INTEGER);
        // Dropping removes only the side table; the owner table stays.
        for (String s : f.getDropStatements(h)) db.execSQL(s);
        assertEquals(0, rows("sqlite_master", "name = 'Person_tags'"));
        assertEquals(1, rows("sqlite_master", "name = 'Person'"));
    }

    @Test public void changeDetectionComparesWithLastSaveAndInsertsAlwaysWrite() throws Exception {
        MapCollectionField<Person> f = created(Person.class, STRING, INTEGER);
        Person p = person(1, Map.of("a", 1));
        // Change detection compares with the map as last saved through this field, not with the
        // database.
        save(f, p, p.tags, false);
        p.tags.put("b", 200);
        assertTrue(save(f, p, p.tags, true));
        p.tags.remove("b");
        // Removing "b" returns the map to its first contents, but it still differs from the last
        // save {a=1, b=200}, so the write is queued.
        assertTrue(save(f, p, p.tags, true));
        assertEquals(p.tags, load(f, "Person", null, "id = 1"));
        // Deleting the owner cascades its side rows away. An insert-mode save then writes even
        // though the map matches the last save, which gives one row.
        db.execSQL("DELETE FROM Person");
        db.execSQL("INSERT INTO Person (id) VALUES (1)");
        assertTrue(save(f, p, p.tags, false));
        assertEquals(1, rows("Person_tags", null));
    }

    @Test public void unusableMapTypesAndMissingKeyOrSerializerAreRefused() throws Exception {
        refused("The Map type 'NoCtor' used in the column 'tags' has no empty constructor.", () -> field(WithNoCtor.class, STRING, STRING));
        refused("Cannot invoke the empty constructor of the Map type 'Abstract'", () -> field(WithAbstract.class, STRING, STRING));
        refused("To use a collection in an Entity the Entity needs to have at least one primary key", () -> field(NoKey.class, STRING, STRING));
        MapCollectionField<Person> f = field(Person.class, STRING, SERIALIZED);
        Person p = new Person();
        // The missing serializer is reported only at save time, since initialize succeeded inside
        // field(...).
        refused("Value of map column 'tags' is SERIALIZED but no serializer is given",
                () -> f.saveCollection(p, new SqlOperationQueue(false), h, "Person", Map.of("a", 1)));
    }

    /**
     * Compares only the message prefix, so any detail appended after it is ignored.
     */
    static void refused(String message, ThrowingRunnable r) {
        assertTrue(assertThrows(IllegalStateException.class, r).getMessage().startsWith(message));
    }
}
