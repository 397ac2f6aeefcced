/*
 * Classifies arbitrary objects as preference value types and converts them to primitives. Each isX
 * check accepts an instance of the boxed class, or any class whose simple name ends with the
 * type's name. For boolean and the numeric types, it also accepts any object whose toString()
 * parses as that type, and null always yields false. Conversions unbox a matching boxed value or
 * parse toString(), so a null argument throws NullPointerException, and unparsable text in the
 * numeric conversions throws NumberFormatException.
 */
package app.prefs.util;

import java.util.Set;

public class ValueTypes {

    public static boolean isBoolean(Object object) {
        return object instanceof Boolean ||
               (object != null &&
                (object.getClass().getSimpleName().endsWith("Boolean") || isBooleanString(object.toString())));
    }

    private static boolean isBooleanString(String object) {
        // The comparison ignores case, so "TRUE" and "False" both count; for example,
        // isBoolean("TRUE") is true.
        return object.equalsIgnoreCase("false") || object.equalsIgnoreCase("true");
    }

    /**
     * The checks overlap: the string "42" passes isInteger, isLong and isFloat alike, since each
     * parser accepts it.
     */
    public static boolean isFloat(Object object) {
        return object instanceof Float ||
               (object != null &&
                (object.getClass().getSimpleName().endsWith("Float") || isFloatString(object.toString())));
    }

    private static boolean isFloatString(String object) {
        try {
            Float.parseFloat(object);

            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isInteger(Object object) {
        return object instanceof Integer ||
               (object != null &&
                (object.getClass().getSimpleName().endsWith("Integer") || isIntegerString(object.toString())));
    }

    private static boolean isIntegerString(String object) {
        try {
            Integer.parseInt(object);

            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isLong(Object object) {
        return object instanceof Long ||
               (object != null &&
                (object.getClass().getSimpleName().endsWith("Long") || isLongString(object.toString())));
    }

    private static boolean isLongString(String object) {
        try {
            Long.parseLong(object);

            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isSet(Object object) {
        return object instanceof Set ||
               (object != null &&
                (object.getClass().getSimpleName().endsWith("Set")));
    }

    public static boolean isString(Object object) {
        return object instanceof String ||
               (object != null &&
                (object.getClass().getSimpleName().endsWith("String")));
    }

    public static boolean toBoolean(Object object) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        } else {
            // Boolean.parseBoolean returns false for any text other than "true" in any case, so
            // "yes" converts to false.
            return Boolean.parseBoolean(object.toString());
        }
    }

    public static float toFloat(Object object) {
        if (object instanceof Float) {
            return (Float) object;
        } else {
            return Float.parseFloat(object.toString());
        }
    }

    public static int toInt(Object object) {
        if (object instanceof Integer) {
            return (Integer) object;
        } else {
            return Integer.parseInt(object.toString());
        }
    }

    public static long toLong(Object object) {
        // An Integer is widened directly. Every other value, a Long included, goes through
        // toString() and Long.valueOf; for example, 7L gives "7" and then 7.
        if (object instanceof Integer) {
            return (Integer) object;
        } else {
            return Long.valueOf(object.toString());
        }
    }

}
