package com.velvanix.database.orm;

/**
 * Turns a value into the text stored in a column, and that text back into the value.
 */
public interface Serializer<V> {
    String serialize(V value);

    V deserialize(String text);
}
