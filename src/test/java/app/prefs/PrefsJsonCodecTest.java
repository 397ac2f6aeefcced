/*
 * Round-trips a CachingSharedPreferences store through PrefsJsonCodec JSON. serialize takes the
 * store, a flag, a set of keys to skip, a header map and a payload map. It produces a "headers"
 * object and a "keys" object in which each entry carries a "type" name and a "value". deserialize
 * writes the entries into another store and returns the payload.
 */
package app.prefs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import app.prefs.util.Transcoder;
import app.serial.PrefsJsonCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsJsonCodecTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Backed by the named file "src"; the anonymous subclass body is empty.
     */
    private final CachingSharedPreferences src = new CachingSharedPreferences(app.getSharedPreferences("src", 0)) {};

    @Test public void serializeThenDeserializeKeepsTypesAndPayload() {
        // Each row holds the key, the type name expected in the JSON, and the value written.
        Object[][] rows = {{"set", "STRINGSET", new HashSet<>(Arrays.asList("a", "b"))}, {"b", "BOOLEAN", true},
            {"s", "STRING", "x"}, {"f", "FLOAT", 1.5f}, {"l", "LONG", 7L}, {"i", "INTEGER", 5}};
        for (Object[] r : rows) src.put((String) r[0], r[2]);
        JsonArray meta = new JsonArray();
        meta.add("m");
        JsonObject json = PrefsJsonCodec.serialize(src, false, Collections.emptySet(),
            Collections.singletonMap("v", 1), Collections.singletonMap("meta", meta));
        // The header was given as the integer 1 and is read back here as the text "1".
        assertEquals("1", json.getAsJsonObject("headers").get("v").getAsString());
        JsonObject keys = json.getAsJsonObject("keys");
        assertEquals(rows.length, keys.size());
        for (Object[] r : rows) assertEquals(r[1], keys.getAsJsonObject((String) r[0]).get("type").getAsString());
        // The int 5 comes back through getAsString as "5".
        assertEquals("5", keys.getAsJsonObject("i").get("value").getAsString());

        SharedPreferences dstRaw = app.getSharedPreferences("dst", 0);
        PrefsJsonCodec.PrefsData data = PrefsJsonCodec.deserialize(new CachingSharedPreferences(dstRaw) {}, json);
        assertEquals(meta, data.getPayload().get("meta"));
        // Compares the destination's raw contents with the source's values, so every type must
        // survive the trip.
        assertEquals(src.getAllValues(false), dstRaw.getAll());
    }

    @Test public void serializeEncodesTranscodedValuesAndSkipsKeys() {
        src.setSerializer("list", new Transcoder<List<String>>() {
            public List<String> decode(String key, String stored) { return Arrays.asList(stored.split(",")); }
            public String encode(String key, Object value) { return String.join(",", (List<String>) value); }
        });
        // With force-local on, serialize still exports the list through the transcoder registered
        // above.
        src.setForceLocal(true);
        src.put("list", Arrays.asList("x", "y"));
        src.put("skip", "z");
        JsonObject keys = PrefsJsonCodec.serialize(src, false, Collections.singleton("skip"),
            Collections.emptyMap(), Collections.emptyMap()).getAsJsonObject("keys");
        // "skip" is named in the skip set, so only "list" remains.
        assertEquals(Collections.singleton("list"), keys.keySet());
        assertEquals("SERIALIZED", keys.getAsJsonObject("list").get("type").getAsString());
        assertEquals("x,y", keys.getAsJsonObject("list").get("value").getAsString());
    }
}
