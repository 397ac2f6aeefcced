/*
 * Checks that the ValueTypes predicates accept both boxed values and parsable text, and that the
 * converters parse text as well as convert numbers.
 */
package app.prefs.util;

import static app.prefs.util.ValueTypes.*;
import static org.junit.Assert.*;

import java.util.TreeSet;
import org.junit.Test;

public class ValueTypesTest {
    @Test public void checksAcceptBoxedValuesAndParsableText() {
        // 3000000000 exceeds the int maximum of 2147483647, so it passes isLong here and fails
        // isInteger below.
        assertTrue(isInteger("5") && isLong("3000000000") && isFloat("1.5") && isBoolean("TRUE"));
        assertTrue(isSet(new TreeSet<String>()) && isString("") && isLong(5));
        assertFalse(isInteger("3000000000") || isInteger("1.5") || isFloat("x") || isBoolean("yes") || isString(5) || isSet("[a]"));
        // Every predicate answers false for null.
        assertFalse(isInteger(null) || isLong(null) || isFloat(null) || isBoolean(null) || isSet(null) || isString(null));
    }

    @Test public void conversionsParseText() {
        assertEquals(12, toInt("12"));
        assertEquals(5L, toLong(5));
        assertEquals(3000000000L, toLong("3000000000"));
        assertEquals(1.5f, toFloat("1.5"), 0);
        assertTrue(toBoolean("TRUE"));
        // Text that is not "true" in some letter case converts to false rather than failing.
        assertFalse(toBoolean("yes"));
        assertThrows(NumberFormatException.class, () -> toInt("x"));
    }
}
