package matchers;

import app.prefs.CachingSharedPreferences;
import preferences.restriction.PreferenceRestriction;

import java.util.Collection;

/**
 * Accepts values equal to one of the given values, compared as ValueMatcher does (strict: equals
 * only; otherwise the toString text may match too).
 */
public class CollectionMatcher extends PreferenceRestriction.Matcher2 {

    private final Collection<?> values;
    private final boolean strict;

    public CollectionMatcher(Collection<?> values, boolean strict) {

        this.values = values;
        this.strict = strict;

    }

    @Override
    public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
        for (Object value : values) {
            if (ValueMatcher.isEqual(value, newValue, strict)) return true;
        }
        return false;
    }

    @Override
    public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

        return "The new value to be used isn't " + (strict ? "strictly " : "") + "equal to one of " + values;

    }

    @Override
    public String getName() {
        return strict ? "MATCHER_COLLECTION_STRICT" : "MATCHER_COLLECTION";
    }

}
