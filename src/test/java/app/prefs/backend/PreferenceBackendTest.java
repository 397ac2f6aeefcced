/*
 * Tests the two PreferenceBackend implementations against one fixture of six keys, each with a
 * RestrictionType and a value. SqliteBackend sits on a SQLiteOpenHelper: commits and removals must
 * be visible at once, while rows reach the table later. The tests therefore poll the table with
 * awaitRows before reopening a backend to check that the data survived. SharedPreferencesBackend
 * must store typed values and reject a whole batch that contains an ANY entry.
 */
package app.prefs.backend;

import static org.junit.Assert.*;
import static preferences.restriction.RestrictionType.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.prefs.backend.PreferenceBackend.Commit;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import preferences.restriction.RestrictionType;

@RunWith(RobolectricTestRunner.class)
public class PreferenceBackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<SQLiteOpenHelper> helpers = new ArrayList<>();
    private final Map<String, Object> exp = new HashMap<>();
    private final Map<String, RestrictionType> types = new HashMap<>();
    private final Set<Commit> commits = new HashSet<>();

    {
        // Runs once per test object, so exp, types and commits start fresh for every test.
        Object[][] rows = {{"s", STRING, "x"}, {"i", INTEGER, 5}, {"l", LONG, 7L}, {"f", FLOAT, 1.5f},
            {"b", BOOLEAN, true}, {"set", STRINGSET, new HashSet<>(Arrays.asList("a", "b"))}};
        for (Object[] r : rows) {
            exp.put((String) r[0], r[2]);
            types.put((String) r[0], (RestrictionType) r[1]);
            commits.add(new Commit((String) r[0], (RestrictionType) r[1], r[2]));
        }
    }

    /**
     * Closes every helper that open created, including those for reopened databases.
     */
    @After public void closeHelpers() {
        for (SQLiteOpenHelper h : helpers) h.close();
    }

    private SqliteBackend open(String db, String prefix) {
        // A helper is reused while the same database name is reopened, and a new one is added when
        // the name changes.
        if (helpers.isEmpty() || !db.equals(helpers.get(helpers.size() - 1).getDatabaseName()))
            helpers.add(new SQLiteOpenHelper(app, db, null, 1) {
                @Override public void onCreate(SQLiteDatabase d) {}
                @Override public void onUpgrade(SQLiteDatabase d, int o, int n) {}
            });
        SQLiteOpenHelper h = helpers.get(helpers.size() - 1);
        SqliteBackend b = prefix == null ? new SqliteBackend(h) : new SqliteBackend(h, prefix);
        // Waits for the initial load so that reads made right after reopening see the stored rows.
        b.waitForLoad();
        return b;
    }

    /** With a key, counts only that key's rows. */
    private void awaitRows(String table, long n, String... key) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds; when key is empty both the where clause and its
        // arguments are empty, otherwise the single key is bound to PrefKey=?.
        SQLiteDatabase db = helpers.get(helpers.size() - 1).getReadableDatabase();
        String where = key.length == 0 ? null : "PrefKey=?";
        for (long end = System.currentTimeMillis() + 10_000; DatabaseUtils.queryNumEntries(db, table, where, key) != n; Thread.sleep(5))
            assertTrue(table + " never held " + n + " rows", System.currentTimeMillis() < end);
    }

    private void check(PreferenceBackend b) {
        assertEquals(exp, b.getAll());
        // Matches contains("s") against exp, so the check also covers the state after "s" has been
        // removed.
        assertEquals(exp.containsKey("s"), b.contains("s"));
        for (String k : exp.keySet()) {
            assertTrue(b.contains(k));
            assertEquals(exp.get(k), b.get(k, null, types.get(k)));
            assertEquals(types.get(k), b.getType(k));
        }
    }

    @Test public void sqliteCommitsAnswerAtOnceAndSurviveReload() throws Exception {
        for (String prefix : new String[]{null, "Custom"}) {
            // With no prefix the database is "dbnull" and the table "Preferences_Data"; with
            // "Custom" they are "dbCustom" and "Custom_Data".
            String db = "db" + prefix, table = (prefix == null ? "Preferences" : prefix) + "_Data";
            // Restores "s", which the previous loop pass removed.
            exp.put("s", "x");
            SqliteBackend b = open(db, prefix);
            assertTrue(b.commit(commits));
            check(b);
            // All six keys must reach the table before the reopen below.
            awaitRows(table, 6);
            b = open(db, prefix);
            check(b);
            assertTrue(b.remove(Collections.singleton("s")));
            exp.remove("s");
            check(b);
            awaitRows(table, 5);
            b = open(db, prefix);
            check(b);
            b.clear();
            assertTrue(b.getAll().isEmpty() && !b.contains("i"));
            awaitRows(table, 0);
            assertTrue(open(db, prefix).getAll().isEmpty());
        }
    }

    @Test public void sqliteWritesBatchesInCommitOrder() throws Exception {
        SqliteBackend b = open("order", null);
        Map<String, Object> last = new HashMap<>();
        for (int k = 1; k <= 60; k++) {
            String key = "k" + k;
            // Each key gets 1, 2, a removal and then k, so the final value only holds if writes
            // land in the order they were issued.
            for (Object v : new Object[]{1, 2, null, k}) {
                if (v == null) b.remove(Collections.singleton(key));
                else b.commit(Collections.singleton(new Commit(key, INTEGER, v)));
            }
            last.put(key, k);
            // Every third key is removed again, leaving 40 of the 60 keys plus "done".
            if (k % 3 == 0) {
                b.remove(Collections.singleton(key));
                last.remove(key);
            }
        }
        b.commit(Collections.singleton(new Commit("done", BOOLEAN, true)));
        last.put("done", true);
        // "done" is committed last, so once its row exists the earlier writes are expected to be
        // on disk as well.
        awaitRows("Preferences_Data", 1, "done");
        assertEquals(last, open("order", null).getAll());
    }

    @Test public void sqliteGetOfUnstoredKeyGivesDefault() {
        assertEquals("d", open("db", null).get("none", "d", STRING));
    }

    @Test public void sharedPreferencesBackendStoresTypedValuesAndRefusesAny() {
        SharedPreferences sp = app.getSharedPreferences("backend", Context.MODE_PRIVATE);
        SharedPreferencesBackend b = new SharedPreferencesBackend(sp);
        assertTrue(b.commit(commits));
        check(b);
        assertEquals(exp, sp.getAll());
        assertTrue(b.remove(Collections.singleton("s")));
        exp.remove("s");
        check(b);
        // One ANY entry makes the whole commit fail, and the valid "x" entry is not written
        // either.
        assertFalse(b.commit(new HashSet<>(Arrays.asList(new Commit("x", STRING, "y"), new Commit("z", ANY, 1)))));
        assertFalse(sp.contains("x") || sp.contains("z"));
        b.clear();
        assertTrue(sp.getAll().isEmpty());
    }
}
