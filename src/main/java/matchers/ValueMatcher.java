package matchers;

import app.prefs.CachingSharedPreferences;
import preferences.restriction.PreferenceRestriction;

/**
 * Accepts only values equal to the given one. Strict compares with equals, so the type must match
 * too (Long 5 isn't Integer 5). Otherwise, as in ValueTypes' loose checks, a value also matches
 * when its toString text is the same (Integer 5 matches "5"). Null matches only null.
 */
public class ValueMatcher extends PreferenceRestriction.Matcher2 {

    private final Object value;
    private final boolean strict;

    public ValueMatcher(Object value, boolean strict) {

        this.value = value;
        this.strict = strict;

    }

    @Override
    public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
        return isEqual(value, newValue, strict);
    }

    @Override
    public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

        return "The new value to be used isn't " + (strict ? "strictly " : "") + "equal to '" + value + "'";

    }

    @Override
    public String getName() {
        return strict ? "MATCHER_VALUE_STRICT" : "MATCHER_VALUE";
    }

    static boolean isEqual(Object expected, Object newValue, boolean strict) {
        if (expected == null || newValue == null) return expected == newValue;
        return expected.equals(newValue) || (!strict && expected.toString().equals(newValue.toString()));
    }

}
