package com.velvanix.database.orm.mapping;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.Serializer;

import java.lang.reflect.Field;

/**
 * A column of a map's side table (the key, the value, or one joining the owner), stored in a
 * StorageMode.
 */
public class MapColumn<T extends Entity> extends EntityField<T> {
    /**
     * How a value is stored: the column's SQL type, and how the stored text is read back. Values
     * are written as their toString(), SERIALIZED ones through a Serializer.
     */
    public enum StorageMode {
        STRING("TEXT"),
        INTEGER("INTEGER"),
        LONG("INTEGER"),
        SERIALIZED("TEXT");

        private final String sqlType;

        StorageMode(String sqlType) {
            this.sqlType = sqlType;
        }

        public String getSqlType() {
            return sqlType;
        }

        /**
         * The mode that stores a value of this type as it is (String, int, long and their boxes),
         * or null when there's none.
         */
        public static StorageMode forType(Class<?> type) {
            if (type == String.class) return STRING;
            if (type == int.class || type == Integer.class) return INTEGER;
            if (type == long.class || type == Long.class) return LONG;
            return null;
        }
    }

    private final StorageMode mode;

    public MapColumn(Class<T> base, String name, StorageMode mode, Field field) {
        super(base, name, field);
        this.mode = mode;
    }

    @Override
    public StorageMode getStorageMode() {
        return mode;
    }

    /**
     * Reads back a stored value: a SERIALIZED one through serializer, the others by their mode.
     * null stays null.
     */
    public Object parseValue(String value, Serializer serializer) {
        if (value == null) return null;
        switch (mode) {
            case STRING:
                return value;
            case INTEGER:
                return Integer.valueOf(value);
            case LONG:
                return Long.valueOf(value);
            case SERIALIZED:
                if (serializer == null)
                    throw new IllegalStateException("Map column '" + getColumnName() + "' is SERIALIZED but no serializer is given");
                return serializer.deserialize(value);
            default:
                throw new IllegalStateException("Unknown storage mode " + mode);
        }
    }
}
