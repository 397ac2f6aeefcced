package app.prefs.util;

/**
 * Turns a value of a preference key into the String that is stored for it, and back.
 */
public interface Transcoder<T> {

    T decode(String key, String stored);

    String encode(String key, Object value);

}
