/*
 * Checks a proposed preference value against a primary type, a secondary type and a map of extra
 * matchers, where each extra matcher can be gated by a precondition. validate runs the primary
 * type's matcher first, then the secondary type's matcher, then each map entry whose precondition
 * is null or applies. The first matcher that fails is handed to the failure handler, and validate
 * returns false. The matchers declared here are shared singletons that RestrictionType constants
 * point at. Loose type checks delegate to ValueTypes, strict ones test the exact boxed class, and
 * one asks the preferences object whether the value can be persisted.
 */
package preferences.restriction;

import app.prefs.CachingSharedPreferences;
import app.prefs.util.ValueTypes;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * The type of restriction to be passed on to CachingSharedPreferences.
 *
 * This is a simple class that works with a primary restriction type (which can be quite strict,
 * for instance a String/Float/ ...) and a secondary type (which is usually the ANY-type).
 *
 * Both of those usually have a matcher that is always being run, but the matchers passed to this
 * class with unchecked()/withPrecondition() can be way more complex (Example: Don't allow a key to be set
 * to a String longer than 100 characters, but do allow a String)
 */
public class PreferenceRestriction {

    /**
     * Decides what happens when validate finds a failing matcher. validate ignores the returned
     * boolean and returns false in every case, so a handler can only add side effects, such as
     * throwing or logging.
     */
    public interface FailureHandler {

        /**
         * Default handler for builders. It never returns normally, so validate's "return false"
         * after a failure is reached only with some other handler.
         */
        FailureHandler THROWING_HANDLER = new FailureHandler() {
            @Override
            public boolean handle(CachingSharedPreferences prefs, String key, Object newValue, Matcher2 failedMatcher) {

                // The message combines the key, the rejected value, the matcher's display name and
                // its own failure text, so each matcher below controls the wording of its error.
                throw new RestrictionViolationException("Preference '" + key + "' was changed to '" +
                        newValue + "' but has a restriction disallowing it from doing that. [Failed matcher: " +
                        failedMatcher.getName() + ", message: " + failedMatcher.getFailureMessage(prefs, key, newValue)
                );

            }
        };

        /**
         * Receives the exact matcher that failed. For a type failure this is the type's matcher,
         * not the RestrictionType itself.
         */
        boolean handle(CachingSharedPreferences prefs, String key, Object newValue, Matcher2 failedMatcher);

    }

    /**
     * Exception that may wrap mismatches
     */
    static class RestrictionViolationException extends RuntimeException {

        private RestrictionViolationException(String str) {

            super(str);

        }

    }

    /**
     * Base class for a single check on a proposed value. Only matches2 must be implemented.
     * getName and getFailureMessage have generic defaults that the singletons below override to
     * give clearer errors.
     */
    public static abstract class Matcher2 {

        public abstract boolean matches2(CachingSharedPreferences prefs, String key, Object newValue);

        /**
         * Defaults to the simple class name. For anonymous subclasses, such as the fields below,
         * that name is empty, which is why each of them overrides this method.
         */
        public String getName() {

            return getClass().getSimpleName();

        }

        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "Matches returned false";

        }

    }

    /**
     * Gate for an extra matcher. When it returns false, that matcher is skipped rather than
     * treated as failed.
     */
    public interface Precondition {

        boolean appliesTo(CachingSharedPreferences prefs, String key, Object newValue);

    }

    /**
     * Loose check: acceptance is decided entirely by ValueTypes, unlike integerStrictMatcher,
     * which requires an Integer instance.
     */
    public final static Matcher2 integerMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return ValueTypes.isInteger(newValue);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't an Integer";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_INTEGER";
        }

    };

    public final static Matcher2 stringMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return ValueTypes.isString(newValue);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a String";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_STRING";
        }

    };

    public final static Matcher2 longMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return ValueTypes.isLong(newValue);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a Long";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_LONG";
        }

    };

    public final static Matcher2 floatMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return ValueTypes.isFloat(newValue);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a Float";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_FLOAT";
        }

    };

    public final static Matcher2 stringSetMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return ValueTypes.isSet(newValue);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a StringSet";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_STRINGSET";
        }

    };

    public final static Matcher2 booleanMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return ValueTypes.isBoolean(newValue);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a Boolean";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_BOOLEAN";
        }

    };

    /**
     * Checks persistability through the preferences object itself rather than the value's class,
     * so its result can depend on the key as well as the value.
     */
    public final static Matcher2 canBePutMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return prefs.canPersist(key, newValue, true);
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used cannot be persisted";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_CAN_BE_PUT";
        }

    };

    /**
     * Strict variants accept only an instance of the exact boxed class. For example, a Long passes
     * here, but an Integer holding the same number fails.
     */
    public final static Matcher2 longStrictMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return newValue instanceof Long;
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a Long";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_LONG_STRICT";
        }

    };

    public final static Matcher2 floatStrictMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return newValue instanceof Float;
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a Float";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_FLOAT_STRICT";
        }

    };

    public final static Matcher2 booleanStrictMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return newValue instanceof Boolean;
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't a Boolean";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_BOOLEAN_STRICT";
        }

    };

    public final static Matcher2 integerStrictMatcher = new Matcher2() {

        @Override
        public boolean matches2(CachingSharedPreferences prefs, String key, Object newValue) {
            return newValue instanceof Integer;
        }

        @Override
        public String getFailureMessage(CachingSharedPreferences prefs, String key, Object newValue) {

            return "The new value to be used isn't an Integer";

        }

        @Override
        public String getName() {
            return "MATCHER_TYPE_INTEGER_STRICT";
        }

    };

    /**
     * Precondition used by whenNotEmpty, so a matcher is enforced only once a value has content.
     */
    public final static Precondition nonEmptyMatcher = new Precondition() {

        @Override
        public boolean appliesTo(CachingSharedPreferences prefs, String key, Object newValue) {

            // The null check comes first so that toString is never called on null. A value whose
            // string form is empty makes the gated matcher be skipped.
            return newValue != null && !(newValue.toString().equals(""));

        }

    };

    /**
     * Left unset by both constructors. The registry's builder always sets it before a restriction
     * is stored.
     */
    private FailureHandler failureHandler;
    private RestrictionType type = RestrictionType.ANY;
    /** If a secondary type is required use setSecondaryType() */
    private RestrictionType secondaryType = RestrictionType.ANY;
    /**
     * Insertion or iteration order is whatever the supplied map gives, and validate checks entries
     * in that order. Keys are matcher objects, so adding the same matcher instance again replaces
     * its precondition.
     */
    private Map<Matcher2, Precondition> matchers;

    /**
     * Only the matcher map is stored. The types keep their ANY defaults and the handler stays
     * unset until the setters are called.
     */
    public PreferenceRestriction(String prefName, Map<Matcher2, Precondition> matchers) {

        this.matchers = matchers;

    }

    public PreferenceRestriction(Pattern regexPattern, Map<Matcher2, Precondition> matchers) {
        this.matchers = matchers;

        regexPattern.matcher("");

    }

    /**
     * Returns true only if every applicable check passes. With both types ANY and an empty map, it
     * returns true without calling anything.
     */
    public boolean validate(CachingSharedPreferences prefs, String key, Object newValue) {
        // A null matcher means the type imposes nothing (ANY or SERIALIZED), so the check is
        // skipped rather than failing.
        if (type.getUsedMatcher() != null) {
            if (!type.getUsedMatcher().matches2(prefs, key, newValue)) {
                // Reporting happens before returning. With THROWING_HANDLER, the exception escapes
                // here and the false is never returned.
                failureHandler.handle(prefs, key, newValue, type.getUsedMatcher());
                return false;
            }
        }

        // The secondary check runs only after the primary passes. For example, a value failing
        // INTEGER is reported against the integer matcher even if the secondary is ANY_SAVEABLE.
        if (secondaryType.getUsedMatcher() != null) {
            if (!secondaryType.getUsedMatcher().matches2(prefs, key, newValue)) {
                failureHandler.handle(prefs, key, newValue, secondaryType.getUsedMatcher());
                return false;
            }
        }

        for (Map.Entry<Matcher2, Precondition> entry : matchers.entrySet()) {
            Precondition precond = entry.getValue();
            // A null precondition means unconditional, which is how unchecked() stores its
            // matchers.
            if (precond == null || precond.appliesTo(prefs, key, newValue)) {
                if (!entry.getKey().matches2(prefs, key, newValue)) {
                    failureHandler.handle(prefs, key, newValue, entry.getKey());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the live map, not a copy. The registry merges new matchers into an existing
     * restriction by calling putAll on this result.
     */
    Map<Matcher2, Precondition> getMatchers() {
        return matchers;
    }

    public RestrictionType getType() {
        return type;
    }

    public void setFailureHandler(FailureHandler failureHandler) {
        this.failureHandler = failureHandler;
    }

    /** must not be null */
    public void setSecondaryType(RestrictionType secondaryType) {
        // Must not be null, because validate dereferences it without a check.
        this.secondaryType = secondaryType;
    }

    public void setType(RestrictionType type) {
        this.type = type;
    }

}
