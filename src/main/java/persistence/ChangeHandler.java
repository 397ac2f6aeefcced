package persistence;

/**
 * Sees a new value of a key before it is written, and may replace the value or abort the write.
 */
public interface ChangeHandler {

    ChangeResult onChange(String key, Object value);

}
