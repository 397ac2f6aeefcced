/*
 * Converts preferences to a JSON object and back. serialize writes three sections: headers with
 * string values, metadata elements under "payload", and every preference key not skipped under
 * "keys" as a type and value pair. deserialize reads headers, or a "metadata" object when present,
 * into a string map, and reads "payload" as-is. It writes each key back through the typed persist
 * call for its stored type, then returns both maps in PrefsData.
 */
package app.serial;

import app.prefs.CachingSharedPreferences;
import preferences.restriction.RestrictionType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefsJsonCodec {
    /**
     * local is passed to getAllValues to choose the value set; each header value must be non-null,
     * since toString is called on it.
     */
    public static JsonObject serialize(CachingSharedPreferences preferences, boolean local, Set<String> skip, Map<String,Object> headers, Map<String,JsonElement> metadata) {
        JsonObject payload = new JsonObject();
        JsonObject metadataObj = new JsonObject();
        JsonObject headersObj = new JsonObject();
        for (Map.Entry<String,Object> header : headers.entrySet()) {
            headersObj.addProperty(header.getKey(), header.getValue().toString());
        }
        for (Map.Entry<String,JsonElement> header : metadata.entrySet()) {
            metadataObj.add(header.getKey(), header.getValue());
        }

        payload.add("headers", headersObj);
        payload.add("payload", metadataObj);

        Map<String, Object> all = preferences.getAllValues(local);
        JsonObject entries = new JsonObject();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (skip.contains(entry.getKey()))
                continue;

            JsonObject obj = new JsonObject();
            RestrictionType valueType = preferences.getValueType(entry.getKey());
            // The stored type name lets deserialize choose the matching persist call.
            obj.addProperty("type", valueType.getTypeName());
            if (valueType == RestrictionType.SERIALIZED) {
                // SERIALIZED values are stored as text from the serializer registered for that
                // key.
                obj.addProperty("value", preferences.getSerializer(entry.getKey()).encode(entry.getKey(), entry.getValue()));
            }
            else if (valueType == RestrictionType.STRINGSET) {
                // String sets become JSON arrays, in the set's iteration order.
                obj.add("value", toJsonArray((Set<String>)all.get(entry.getKey())));
            }
            else {
                // All other values are stored as strings, e.g. int 5 becomes "5"; Gson's getAsInt
                // in deserialize parses it back to 5.
                obj.addProperty("value", all.get(entry.getKey()).toString());
            }

            entries.add(entry.getKey(), obj);
        }

        payload.add("keys", entries);

        return payload;
    }

    public static PrefsData deserialize(CachingSharedPreferences preferences, JsonObject restorePayload) {
        Map<String,JsonElement> payload = new HashMap<>();
        Map<String,Object> metadata = new HashMap<>();

        // "metadata" wins if both exist. Each value must be a JSON primitive for getAsString.
        JsonObject metadataObj = restorePayload.getAsJsonObject(restorePayload.has("metadata") ? "metadata" : "headers");
        JsonObject props = restorePayload.getAsJsonObject("keys");

        for (Map.Entry<String,JsonElement> header : metadataObj.entrySet()) {
            metadata.put(header.getKey(), header.getValue().getAsString());
        }

        if (restorePayload.has("payload")) {
            JsonObject payloadObj = restorePayload.getAsJsonObject("payload");
            for (Map.Entry<String,JsonElement> prop : payloadObj.entrySet()) {
                // Each payload entry must be an array or an object; getAsJsonObject throws on a
                // primitive.
                payload.put(prop.getKey(), prop.getValue().isJsonArray() ? prop.getValue().getAsJsonArray() : prop.getValue().getAsJsonObject());
            }
        }


        for (Map.Entry<String, JsonElement> entry : props.entrySet()) {
            JsonObject obj = props.getAsJsonObject(entry.getKey());
            // Maps the stored name back to the enum, mirroring getTypeName in serialize.
            RestrictionType type = RestrictionType.fromTypeName(obj.get("type").getAsString());
            if (type == RestrictionType.STRINGSET) {
                preferences.put(entry.getKey(), toStringSet(obj.getAsJsonArray("value")));
            }
            else if (type == RestrictionType.BOOLEAN) {
                preferences.persistBoolean(entry.getKey(), obj.get("value").getAsBoolean());
            }
            else if (type == RestrictionType.STRING) {
                preferences.persistString(entry.getKey(), obj.get("value").getAsString());
            }
            else if (type == RestrictionType.FLOAT) {
                preferences.persistFloat(entry.getKey(), obj.get("value").getAsFloat());
            }
            else if (type == RestrictionType.LONG) {
                preferences.persistLong(entry.getKey(), obj.get("value").getAsLong());
            }
            else if (type == RestrictionType.INTEGER) {
                preferences.persistInt(entry.getKey(), obj.get("value").getAsInt());
            }
            else {
                // Every other type, SERIALIZED included, goes to put as the raw JsonElement.
                preferences.put(entry.getKey(), obj.get("value"));
            }
        }

        return new PrefsData(metadata, payload);
    }

    /**
     * Duplicate strings collapse into one set entry.
     */
    public static Set<String> toStringSet(JsonArray jsonArray) {
        Set<String> result = new HashSet<>();
        for (int i =0; i< jsonArray.size(); i++) {
            result.add(jsonArray.get(i).getAsString());
        }
        return result;
    }

    public static JsonArray toJsonArray(Set<String> strings) {
        JsonArray arr = new JsonArray();
        for (String string : strings)
            arr.add(string);
        return arr;
    }

    /**
     * Holds the two maps read by deserialize: headers or metadata as strings, and payload elements
     * unchanged.
     */
    public static class PrefsData {
        private Map<String,JsonElement> payload;
        private Map<String,Object> metadata;
        public PrefsData(Map<String,Object> metadata, Map<String,JsonElement> payload) {
            this.metadata = metadata;
            this.payload =payload;
        }

        public Map<String, Object> getMetadata() {
            return metadata;
        }

        public Map<String, JsonElement> getPayload() {
            return payload;
        }
    }
}
