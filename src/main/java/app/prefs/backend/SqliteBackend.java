/*
 * Stores preferences in three SQLite tables named from a prefix and serves every read from an
 * in-memory cache. The load thread started by the constructor runs getStoredVersion(), which
 * creates the tables if needed, reads the version and fills the cache from the data table. Writes
 * update the cache at once and queue a batch of commits. writePending() hands queued batches to a
 * single writer thread, which waits for loading to finish and then writes each batch in a
 * transaction. Removing and clearing are queued as commits with null values, which the writer
 * turns into row deletions.
 */
package app.prefs.backend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import preferences.restriction.RestrictionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class SqliteBackend extends PreferenceBackend {

    /**
     * Cache entry pairing a decoded value with its restriction type. The value is null for rows
     * whose stored text was empty or whose type has no decoder.
     */
    private static final class CachedValue {
        private final Object           value;
        private final RestrictionType type;

        @Override
        public String toString() {
            return "LocalObject{" +
                   "object=" + value +
                   ", type=" + type +
                   '}';
        }

        private CachedValue(Object object, RestrictionType type) {
            this.value = object;
            this.type = type;
        }
    }

    private final SQLiteOpenHelper                    helper;
    /**
     * Every access in this class synchronizes on the map itself, because the load thread, writer
     * threads and callers all touch it.
     */
    private final Map<String, CachedValue>            cache          = new HashMap<>();
    /**
     * FIFO of commit batches; each element is written in its own transaction unless the database
     * is already inside one.
     */
    private final LinkedBlockingDeque<Set<Commit>>    pending        = new LinkedBlockingDeque<>();
    /**
     * True while a writer thread exists; the compare-and-set in writePending() keeps at most one
     * writer running.
     */
    private final AtomicBoolean                       writing        = new AtomicBoolean(false);
    private final AtomicBoolean                       closeRequested = new AtomicBoolean(false);
    private       AtomicBoolean                       closed         = new AtomicBoolean(false);
    private final String                              metaTable;
    private final String                              dataTable;
    private final String                              stringSetTable;

    public SqliteBackend(SQLiteOpenHelper helper) {
        this(helper, "Preferences");
    }

    /**
     * Table names derive from the prefix; for example, "Preferences" gives Preferences_Meta,
     * Preferences_Data and Preferences_StringSets. load() comes last because its thread reads
     * these names and the helper.
     */
    public SqliteBackend(SQLiteOpenHelper helper, String tablePrefix) {
        super(1);
        if (helper == null) {
            throw new IllegalStateException("DB: " + helper);
        }

        this.helper = helper;

        this.metaTable = tablePrefix + "_Meta";
        this.dataTable = tablePrefix + "_Data";
        this.stringSetTable = tablePrefix + "_StringSets";

        load();
    }

    private void writePending() {
        // A writer starts only when work is queued, the backend is not closed and no writer is
        // active. Otherwise, the loop of the existing writer picks up the new batch.
        if(pending.size() != 0 && !closed.get() && writing.compareAndSet(false, true)) {
            new Thread() {
                @Override
                public void run() {
                    // Blocks until getStoredVersion() has created the tables.
                    waitForLoad();

                    SQLiteDatabase db = helper.getWritableDatabase();

                    queue:
                    while(pending.size() != 0 && !closed.get()) {
                        Set<Commit>    commit     = pending.pollFirst();
                        boolean inTransaction = db.inTransaction();
                        if(!inTransaction) {
                            db.beginTransaction();
                        }
                        for (Commit c : commit) {
                            if(closed.get()) {
                                // Stop writing altogether, leaving the open transaction unfinished
                                break queue;
                            }

                            // Do not store null values/delete instead
                            if (c.getValue() == null) {
                                db.delete(dataTable, "PrefKey=?", new String[]{c.getKey()});

                                if (c.getType() == RestrictionType.STRINGSET) {
                                    db.delete(stringSetTable, "PrefKey=?", new String[]{c.getKey()});
                                }

                                continue;
                            }

                            {
                                ContentValues values = new ContentValues(2);
                                values.put("PrefKey", c.getKey());

                                // A string set keeps only a marker row in the data table. Its
                                // items live in the string-set table, one row per item, and the
                                // delete and inserts below replace them wholesale.
                                if (c.getType() == RestrictionType.STRINGSET) {
                                    values.put("Value", "StringSet");
                                    values.put("Type", c.getType().getTypeName());

                                    // Upsert: when PrefKey already exists, the insert is ignored
                                    // and returns -1, and the row is then updated instead.
                                    long rowid = db.insertWithOnConflict(dataTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                                    if(rowid == -1) {
                                        db.update(dataTable, values, "PrefKey=?", new String[]{c.getKey()});
                                    }

                                    // One ContentValues is reused and only Value changes per item;
                                    // an empty set leaves no item rows.
                                    ContentValues items = new ContentValues(2);
                                    items.put("PrefKey", c.getKey());
                                    db.delete(stringSetTable, "PrefKey=?", new String[]{c.getKey()});
                                    for (String item : ((Set<String>) c.getValue())) {
                                        items.put("Value", item);
                                        db.insert(stringSetTable, null, items);
                                    }
                                } else {
                                    // Non-set values are stored as text. For example, an INTEGER 5
                                    // becomes "5", and getStoredVersion() parses it back with
                                    // Integer.parseInt.
                                    values.put("Value", c.getValue().toString());
                                    values.put("Type", c.getType().getTypeName());

                                    long rowid = db.insertWithOnConflict(dataTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                                    if(rowid == -1) {
                                        db.update(dataTable, values, "PrefKey=?", new String[]{c.getKey()});
                                    }
                                }
                            }
                        }

                        // Only a transaction opened here is committed; one that was already open
                        // is left to its owner.
                        if(!inTransaction) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    }

                    if(closeRequested.get()) {
                        if(!closed.compareAndSet(false, true)) {
                            db.close();
                            closed.set(true);
                        }
                    }

                    writing.set(false);
                    // Starts a writer for a batch queued after the loop ended but before the
                    // mark was cleared.
                    writePending();
                }
            }.start();
        }
    }

    @Override
    public boolean contains(String key) {
        synchronized(cache) {
            return cache.containsKey(key);
        }
    }

    @Override
    public Object get(String key, Object defValue, RestrictionType type) {
        synchronized(cache) {
            // A cached null value is treated like a missing key, so the caller's default is
            // returned.
            Object stored = cache.containsKey(key) ? cache.get(key).value : null;

            if (stored != null) {
                defValue = stored;
            }
        }
        return defValue;
    }

    @Override
    public Map<String, Object> getAll() {
        Map<String, Object> values = new HashMap<>();

        synchronized(cache) {
            for (Map.Entry<String, CachedValue> entry : cache.entrySet()) {
                values.put(entry.getKey(), entry.getValue().value);
            }
        }

        return values;
    }

    @Override
    public RestrictionType getType(String key) {
        synchronized(cache) {
            // Unknown keys report ANY.
            return cache.containsKey(key) ? cache.get(key).type : RestrictionType.ANY;
        }
    }

    @Override
    public int getStoredVersion() {
        // Defaults to 1 when the meta table has no version row.
        int version = 1;

        if(helper == null) {
            throw new IllegalStateException("DB: " + helper);
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        {
            // IF NOT EXISTS leaves existing tables and rows untouched on later loads.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + metaTable + "(MetaKey VARCHAR(50) PRIMARY KEY, Value TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + dataTable + "(PrefKey VARCHAR(50) PRIMARY KEY, Value TEXT, Type VARCHAR(30))");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + stringSetTable + "(PrefKey VARCHAR(50), Value TEXT, PRIMARY KEY(PrefKey, Value), FOREIGN KEY(PrefKey) REFERENCES " + dataTable + "(PrefKey))");
        }

        Cursor versionCursor = db.rawQuery("SELECT Value FROM " + metaTable + " WHERE MetaKey='version'", null);
        if (versionCursor.getCount() != 0 && versionCursor.moveToFirst()) {
            version = versionCursor.getInt(0);
        }
        versionCursor.close();

        // Every data row becomes a cache entry keyed by PrefKey. This runs on the load thread, so
        // reads made before isLoaded() is true may not see stored keys.
        Cursor dataCursor = db.rawQuery("SELECT PrefKey, Value, Type FROM " + dataTable, null);
        if (dataCursor.moveToFirst()) {
            synchronized(cache) {
                do {
                    RestrictionType type  = RestrictionType.fromTypeName(dataCursor.getString(2));
                    String          stored = dataCursor.getString(1);
                    Object          object = stored;
                    // Empty or null text is cached as a null value, so contains() reports the key
                    // while get() returns the caller's default. An empty STRING therefore reads
                    // back as the default after a reload.
                    if(!TextUtils.isEmpty(stored)) {
                        switch(type) {
                            case STRINGSET: {
                                Cursor c = db.rawQuery("SELECT Value FROM " + stringSetTable + " WHERE PrefKey=?", new String[]{dataCursor.getString(0)});

                                Set<String> result = new HashSet<>();
                                if (c.moveToFirst()) {
                                    do {
                                        result.add(c.getString(0));
                                    } while (c.moveToNext());
                                }
                                c.close();

                                object = result;
                                break;
                            }
                            case STRING:
                                object = stored;
                                break;
                            case BOOLEAN:
                                object = Boolean.parseBoolean(stored);
                                break;
                            case INTEGER:
                                object = Integer.parseInt(stored);
                                break;
                            case FLOAT:
                                object = Float.parseFloat(stored);
                                break;
                            case LONG:
                                object = Long.parseLong(stored);
                                break;
                            // Covers ANY and any other type without a decoder here.
                            default:
                                object = null;
                                break;
                        }
                    } else {
                        object = null;
                    }

                    cache.put(dataCursor.getString(0), new CachedValue(object, type));
                } while (dataCursor.moveToNext());
            }
        }
        dataCursor.close();

        return version;
    }

    @Override
    public boolean commit(Set<Commit> changes) {
        // An empty set queues nothing. Queuing a copy keeps later changes to the caller's set out
        // of the queued batch.
        if(changes.size() != 0) {
            pending.add(new HashSet<>(changes));

            writePending();
        }

        // The cache is updated right after queuing, before the writer runs, so reads see the new
        // value at once. True is returned whatever the database write later does.
        synchronized(cache) {
            for (Commit c : changes) {
                cache.put(c.getKey(), new CachedValue(c.getValue(), c.getType()));
            }
        }

        return true;
    }

    @Override
    public void clear() {
        // Each cached key becomes a null-valued commit, which the writer turns into a data-row
        // delete. Keys present in the database but not in the cache are not included.
        Set<Commit> clear = new HashSet<>();
        synchronized(cache) {
            for (String key : cache.keySet()) {
                cache.put(key, null);
                clear.add(new Commit(key, RestrictionType.ANY, null));
            }
            cache.clear();
        }

        if (clear.size() != 0) {
            pending.add(clear);
            writePending();
        }
    }

    @Override
    public boolean remove(Set<String> changes) {
        // Keys leave the cache immediately; their deletion from the database follows through the
        // writer.
        Set<Commit> remove = new HashSet<>();
        synchronized(cache) {
            for (String key : changes) {
                cache.remove(key);
                remove.add(new Commit(key, RestrictionType.ANY, null));
            }
        }

        if (remove.size() != 0) {
            pending.add(remove);
            writePending();
        }

        return true;
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Nothing to do for version 1
    }

}
