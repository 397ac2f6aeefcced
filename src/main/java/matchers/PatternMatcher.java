package matchers;

import app.prefs.CachingSharedPreferences;
import preferences.restriction.PreferenceRestriction;

import java.util.regex.Pattern;

/**
 * Accepts values the whole of which the pattern matches. Strict accepts only String instances;
 * otherwise any value's toString text is matched. Null never matches.
 */
public class PatternMatcher extends PreferenceRestriction.Matcher2 {

    private final Pattern pattern;
    private final boolean strict;

    public PatternMatcher(Pattern pattern, boolean strict) {

        this.pattern = pattern;
        this.strict = strict;

    }

    @Override
    public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
        if (strict ? !(newValue instanceof String) : newValue == null) return false;
        return pattern.matcher(newValue.toString()).matches();
    }

    @Override
    public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

        return "The new value to be used " + (strict ? "isn't a String or " : "") + "doesn't match the pattern '" + pattern.pattern() + "'";

    }

    @Override
    public String getName() {
        return strict ? "MATCHER_PATTERN_STRICT" : "MATCHER_PATTERN";
    }

}
