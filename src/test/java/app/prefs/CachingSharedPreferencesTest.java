/*
 * Drives CachingSharedPreferences over the app's default SharedPreferences under Robolectric,
 * comparing what the wrapper returns with what actually lands in the raw store. Writes go through
 * put, persistInt and the wrapper's own editor, and must read back with their Java types intact.
 * Local-only writes stay out of the raw store. Interceptors can rewrite or abort writes, a
 * transcoder stores a list as text, and an observer logs writes and reads in order. JUnit builds a
 * new test object per method, so each test gets its own wrapper p around the shared raw store.
 */
package app.prefs;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import app.prefs.util.Transcoder;
import java.util.*;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import persistence.ChangeHandler;
import persistence.ChangeResult;
import preferences.restriction.RestrictionType;

@RunWith(RobolectricTestRunner.class)
public class CachingSharedPreferencesTest {
    private final SharedPreferences raw = CachingSharedPreferences.getDefaultPrefs(RuntimeEnvironment.getApplication());
    private final CachingSharedPreferences p = new CachingSharedPreferences(raw) {};

    /**
     * Builds an interceptor result that lets the write go ahead with v as the value to persist.
     */
    private static ChangeResult go(Object v) { return new ChangeResult(v, ChangeResult.PersistAction.CONTINUE_PERSIST); }

    @Test public void writesReachPrefsAndReadBackTyped() {
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        Map<String, Object> exp = new HashMap<>();
        // One entry per stored kind; because raw.getAll() is compared with equals, the boxed types
        // must match exactly, e.g. 5 as Integer and 7L as Long.
        exp.put("s", "x"); exp.put("i", 5); exp.put("l", 7L); exp.put("f", 1.5f); exp.put("b", true); exp.put("set", set);
        for (Map.Entry<String, Object> e : exp.entrySet()) assertTrue(p.put(e.getKey(), e.getValue()));
        p.persistInt("pi", 3);
        assertTrue(p.edit().putLong("el", 9L).putString("es", "y").commit());
        p.edit().putBoolean("eb", true).apply();
        exp.put("pi", 3); exp.put("el", 9L); exp.put("es", "y"); exp.put("eb", true);
        // The raw store and the wrapper's full view must agree, so every write path above reached
        // persistent storage.
        assertEquals(exp, raw.getAll());
        assertEquals(exp, p.getAllValues(false));
        assertEquals("x", p.getString("s", null));
        assertEquals(5, p.getIntValue("i", 0));
        assertEquals(3, p.getInt("pi", 0));
        assertEquals(9L, p.getLong("el", 0));
        assertEquals(1.5f, p.getFloat("f", 0), 0);
        assertTrue(p.getBoolean("eb", false));
        assertEquals(set, p.getStringSetValue("set"));

        // Passing false keeps the value local: the call returns false and nothing reaches raw, yet
        // hasKey with true still finds it.
        assertFalse(p.putValue("loc", "v", false));
        assertFalse(raw.contains("loc"));
        assertTrue(p.hasKey("loc", true));

        // Putting null counts as a removal, so afterwards the default "d" comes back.
        assertTrue(p.put("s", null));
        p.edit().remove("i").commit();
        assertFalse(raw.contains("s") || raw.contains("i"));
        assertEquals("d", p.getString("s", "d"));
    }

    @Test public void handlersTranscodersObserverAndLocalValues() {
        p.addInterceptor("k", (k, v) -> go(v.toString().toUpperCase()));
        // Pattern interceptors also run for editor commits, so both no_1 and no_2 are kept out of
        // raw.
        p.addInterceptor(Pattern.compile("no_.*"), (k, v) -> new ChangeResult(v, ChangeResult.PersistAction.ABORT_PERSIST));
        assertTrue(p.put("k", "a"));
        assertFalse(p.put("no_1", "a"));
        p.edit().putString("no_2", "a").commit();
        assertEquals("A", raw.getString("k", null));
        assertFalse(raw.contains("no_1") || raw.contains("no_2"));

        // Encodes a list by joining it with commas and decodes by splitting, so ["x","y"] is
        // stored as the string "x,y".
        p.setSerializer("list", new Transcoder<List<String>>() {
            public List<String> decode(String key, String stored) { return Arrays.asList(stored.split(",")); }
            public String encode(String key, Object value) { return String.join(",", (List<String>) value); }
        });
        assertTrue(p.put("list", Arrays.asList("x", "y")));
        assertEquals("x,y", raw.getString("list", null));
        assertEquals(Arrays.asList("x", "y"), p.getValue("list", null));

        List<String> log = new ArrayList<>();
        p.setObserver(new CachingSharedPreferences.ValueObserver() {
            public void onRead(String key, RestrictionType type) { log.add("r " + key + " " + type); }
            public void onWrite(String key, Object value, RestrictionType type) { log.add("w " + key + "=" + value + " " + type); }
        });
        p.put("n", 4);
        p.getIntValue("n", 0);
        // Both callbacks report the inferred type INTEGER, and the write is logged before the
        // read.
        assertEquals(Arrays.asList("w n=4 INTEGER", "r n INTEGER"), log);

        // The local 8 stays hidden behind the persisted 4 until setForceLocal(true), while raw
        // keeps 4 throughout.
        p.putValue("n", 8, false);
        assertEquals(4, (int) p.getValue("n", 0));
        p.setForceLocal(true);
        assertEquals(8, (int) p.getValue("n", 0));
        assertEquals(8, p.getAllValues(false).get("n"));
        assertEquals(4, raw.getInt("n", 0));
    }

    @Test public void interceptorsChainAndRunOncePerHandler() {
        ChangeHandler plusOne = (k, v) -> go((Integer) v + 1);
        p.addInterceptor("c", plusOne);
        p.addInterceptor(Pattern.compile("c.*"), plusOne);
        p.addInterceptor(Pattern.compile("."), (k, v) -> go((Integer) v + 10));
        // Handlers chain, each getting the previous output; plusOne is registered for both "c" and
        // "c.*" but runs once, so 0+1+10 gives 11 and not 12.
        assertEquals(11, p.runInterceptors("c", 0).getValue());
    }
}
