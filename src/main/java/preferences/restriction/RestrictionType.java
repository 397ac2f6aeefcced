/*
 * Lists the type restrictions a PreferenceRestriction can apply. Each constant pairs a Matcher2
 * singleton from PreferenceRestriction, or null for no check, with a name used for lookup. ANY and
 * SERIALIZED carry null, so validate skips their type step entirely. SimpleType is a separate,
 * narrower lookup over five basic types, and it returns null instead of a default when a name is
 * unknown.
 */
package preferences.restriction;

import static preferences.restriction.PreferenceRestriction.booleanMatcher;
import static preferences.restriction.PreferenceRestriction.booleanStrictMatcher;
import static preferences.restriction.PreferenceRestriction.canBePutMatcher;
import static preferences.restriction.PreferenceRestriction.floatMatcher;
import static preferences.restriction.PreferenceRestriction.floatStrictMatcher;
import static preferences.restriction.PreferenceRestriction.integerMatcher;
import static preferences.restriction.PreferenceRestriction.integerStrictMatcher;
import static preferences.restriction.PreferenceRestriction.longMatcher;
import static preferences.restriction.PreferenceRestriction.longStrictMatcher;
import static preferences.restriction.PreferenceRestriction.stringMatcher;
import static preferences.restriction.PreferenceRestriction.stringSetMatcher;

import java.util.Locale;

public enum RestrictionType {
    /**
     * special ANY type: Matches all / doesn't do anything
     */
    ANY(null, "ANY"),

    /** Matches StringSets */
    STRINGSET(stringSetMatcher, "STRINGSET"),

    /**
     * Can be persisted; guarantees that canPersist(...) returns true
     */
    ANY_SAVEABLE(canBePutMatcher, "ANY_SAVEABLE"),

    /** Matches booleans */
    BOOLEAN(booleanMatcher, "BOOLEAN"),

    /** Matches integers */
    INTEGER(integerMatcher, "INTEGER"),

    /** Matches floats */
    FLOAT(floatMatcher, "FLOAT"),

    /** Matches strings */
    STRING(stringMatcher, "STRING"),

    /**
     * SharedPrefs-serialized Objects; has no matcher
     */
    SERIALIZED(null, "SERIALIZED"),

    /** Matches longs */
    LONG(longMatcher, "LONG"),

    /** Matches only Integers */
    INTEGER_STRICT(integerStrictMatcher, "INTEGER_STRICT"),

    /** Matches only Floats */
    FLOAT_STRICT(floatStrictMatcher, "FLOAT_STRICT"),

    /** Matches only Longs */
    LONG_STRICT(longStrictMatcher, "LONG_STRICT"),

    /** Matches only Booleans */
    BOOLEAN_STRICT(booleanStrictMatcher, "BOOLEAN_STRICT");

    /**
     * Null for ANY and SERIALIZED. Callers must check for null before matching, as validate does.
     */
    private final PreferenceRestriction.Matcher2 usedMatcher;
    /**
     * Equals the constant's own name in every case, so lookups by typeName and by name() agree.
     */
    private final String typeName;

    RestrictionType(PreferenceRestriction.Matcher2 matcherToUse, String typeName) {
        usedMatcher = matcherToUse;
        this.typeName = typeName;
    }

    /**
     * RestrictionType from type name
     */
    public static RestrictionType fromTypeName(String typeName) {
        // Compares ignoring case. For example, "long_strict" resolves to LONG_STRICT.
        for (RestrictionType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }

        // An unknown name, or null (equalsIgnoreCase returns false for null), falls back to ANY,
        // which imposes no check. For example, "double" silently yields ANY.
        return ANY;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public PreferenceRestriction.Matcher2 getUsedMatcher() {
        return usedMatcher;
    }

    /**
     * Checks if a restriction is configured to be a strict type of restriction
     */
    public boolean isStrict() {

        // Tests the enum constant name rather than the matcher. It is true for exactly the four
        // *_STRICT constants; STRINGSET does not contain the substring.
        return this.name().toLowerCase(Locale.ROOT).contains("strict");

    }

    /**
     * Covers only five basic types, with no string set, ANY or strict variants.
     */
    public enum SimpleType {
        BOOLEAN("BOOLEAN"),
        INTEGER("INTEGER"),
        FLOAT("FLOAT"),
        STRING("STRING"),
        LONG("LONG");

        private final String typeName;

        SimpleType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * SimpleType from type name
         */
        public static SimpleType fromTypeName(String typeName) {
            // Case-insensitive like RestrictionType.fromTypeName, but with no default.
            for (SimpleType type : SimpleType.values()) {
                if (type.typeName.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }

            // Null signals an unknown name, such as "STRINGSET" or "ANY", so callers must handle
            // it.
            return null;
        }

        public String getTypeName() {
            return this.typeName;
        }
    }
}
