package preferences.restriction;

import preferences.restriction.PreferenceRestriction.FailureHandler;
import preferences.restriction.PreferenceRestriction.Matcher2;
import preferences.restriction.PreferenceRestriction.Precondition;
import matchers.CollectionMatcher;
import matchers.PatternMatcher;
import matchers.ValueMatcher;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This is the Registry for the mapping prefName -> restriction.
 *
 * It also provides a very compact way to create, register and modify Restrictions.
 *
 * Use the forKey() method to begin creating a new restriction.
 */
public class RestrictionRegistry {

    private Map<String, PreferenceRestriction> restrictionsByName = new HashMap<>();
    private Map<Pattern, PreferenceRestriction> restrictionsByPattern = new HashMap<>();

    public static class RestrictionsSnapshot {

        private Map<String, PreferenceRestriction> byName;
        private Map<Pattern, PreferenceRestriction> byPattern;

        public Map<Pattern, PreferenceRestriction> getPatternRestrictions() {
            return Collections.unmodifiableMap(byPattern);
        }

        public Map<String, PreferenceRestriction> getNamedRestrictions() {
            return Collections.unmodifiableMap(byName);
        }

        private RestrictionsSnapshot(Map<String, PreferenceRestriction> byName, Map<Pattern, PreferenceRestriction> byPattern) {
            this.byName = byName;
            this.byPattern = byPattern;
        }

    }

    /**
     * Constructs a RestrictionsSnapshot from its internal data. This class allows access to given
     * restrictions in a safe manner.
     */
    public RestrictionsSnapshot snapshot() {

        // Passes the live maps. The unmodifiable views block writes but still show restrictions
        // registered later.
        return new RestrictionsSnapshot(restrictionsByName, restrictionsByPattern);

    }

    /**
     * Begins a new restriction for a key and returns its builder for compact, fluent-API-like code.
     *
     * The restriction is registered on build() or and(). If the key is already in the registry,
     * the registered restriction is modified: its types and failure handler are replaced, and the
     * matchers passed to both are merged.
     *
     * @param key name of the preference to register this restriction for.
     */
    public RestrictionBuilder forKey(String key) {
        // Nothing is registered until build() or and() is called on the builder.
        return new RestrictionBuilder(key);
    }

    /**
     * Begins a new restriction for every key the pattern matches, like forKey. The registry holds
     * one restriction per Pattern object, so an equal pattern compiled again is a new entry.
     *
     * @param pattern pattern of the preference names to register this restriction for.
     */
    public RestrictionBuilder forPattern(Pattern pattern) {
        return new RestrictionBuilder(pattern);
    }

    public class RestrictionBuilder {

        /**
         * These defaults are applied on register too. Re-registering an existing key without
         * setType resets its types to ANY and its handler to the throwing one.
         */
        private RestrictionType type = RestrictionType.ANY, secondaryType = RestrictionType.ANY;
        private Map<Matcher2, Precondition> matchers = new HashMap<Matcher2, Precondition>();
        private FailureHandler failureHandler = FailureHandler.THROWING_HANDLER;

        private final String[] names;
        private final Pattern pattern;

        /**
         * Register the given names, entry-wise merging with the given restriction info
         * OR, if pattern set, merge the info with the existing pattern-restriction or register a new one if
         * not present.
         */
        private void register() {

            if (names != null) {

                for (String name : names) {

                    // An existing key keeps its matchers and gains this builder's entries. A
                    // matcher already present gets the new precondition.
                    if (restrictionsByName.containsKey(name)) {
                        PreferenceRestriction preexisting = restrictionsByName.get(name);
                        preexisting.setType(type);
                        preexisting.setSecondaryType(secondaryType);
                        preexisting.setFailureHandler(failureHandler);
                        preexisting.getMatchers().putAll(matchers);
                    }

                    else {
                        // The builder's own map is handed over, not copied. Every name registered
                        // by one builder shares one matcher map, and a later merge into any of
                        // them reaches them all.
                        PreferenceRestriction newRestriction = new PreferenceRestriction(name, matchers);
                        newRestriction.setFailureHandler(failureHandler);
                        newRestriction.setType(type);
                        newRestriction.setSecondaryType(secondaryType);
                        restrictionsByName.put(name, newRestriction);
                    }

                }

            }

            else if (pattern != null) {

                if (restrictionsByPattern.containsKey(pattern)) {
                    PreferenceRestriction preexisting = restrictionsByPattern.get(pattern);
                    preexisting.setType(type);
                    preexisting.setSecondaryType(secondaryType);
                    preexisting.setFailureHandler(failureHandler);
                    preexisting.getMatchers().putAll(matchers);
                }

                else {
                    PreferenceRestriction newRestriction = new PreferenceRestriction(pattern, matchers);
                    newRestriction.setFailureHandler(failureHandler);
                    newRestriction.setType(type);
                    newRestriction.setSecondaryType(secondaryType);
                    restrictionsByPattern.put(pattern, newRestriction);
                }

            }

        }

        public void build() {
            register();
        }

        /**
         * The new builder starts from defaults, so types, matchers and handler do not carry over
         * from this one.
         */
        public RestrictionBuilder and(String newKeyname) {

            this.register();

            return new RestrictionBuilder(newKeyname);
        }


        public RestrictionBuilder setSecondaryType(RestrictionType secondaryType) {
            this.secondaryType = secondaryType;

            return this;
        }

        public RestrictionBuilder setType(RestrictionType type) {
            this.type = type;

            return this;
        }

        /**
         * No matcher is added until unchecked(), withPrecondition() or whenNotEmpty() is called on
         * the result. A MatcherBuilder left unfinished adds nothing.
         */
        public MatcherBuilder isEqualTo(Object value) {

            return new MatcherBuilder(new ValueMatcher(value, false));

        }

        public MatcherBuilder matchesPattern(Pattern pattern){

            return new MatcherBuilder(new PatternMatcher(pattern, false));

        }

        public MatcherBuilder isOneOf(Collection<?> values) {

            return new MatcherBuilder(new CollectionMatcher(values, false));

        }

        /**
         * Same as isEqualTo except for the true flag given to ValueMatcher.
         */
        public MatcherBuilder isStrictlyEqualTo(Object value) {

            return new MatcherBuilder(new ValueMatcher(value, true));

        }

        public class MatcherBuilder {

            private Matcher2 matcher;

            MatcherBuilder(Matcher2 matcher) {

                this.matcher = matcher;

            }

            public RestrictionBuilder unchecked() {

                // A null precondition makes validate run the matcher for every value.
                matchers.put(matcher, null);
                return RestrictionBuilder.this;

            }

            /**
             * Passing null here has the same effect as unchecked().
             */
            public RestrictionBuilder withPrecondition(Precondition precondition) {

                matchers.put(matcher, precondition);
                return RestrictionBuilder.this;

            }

            public RestrictionBuilder whenNotEmpty() {

                // Skips the matcher for null values and for values whose toString() is "".
                matchers.put(matcher, PreferenceRestriction.nonEmptyMatcher);

                return RestrictionBuilder.this;

            }

        }

        private RestrictionBuilder(String... keys) {

            this.names = keys;
            this.pattern = null;

        }

        private RestrictionBuilder(Pattern pattern) {

            this.names = null;
            this.pattern = pattern;

        }

    }

}
