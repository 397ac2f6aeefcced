/*
 * Robolectric tests for preference restrictions. Rules are registered on a RestrictionRegistry by
 * exact key or by key pattern, then snapshotted into CachingSharedPreferences, which refuses
 * writes that break them. The tests check which values get stored and which matcher a refusal
 * message names. They also check how named rules, pattern rules and repeated registrations
 * combine, and the order PreferenceRestriction.validate uses for types, matchers and
 * preconditions.
 */
package preferences.restriction;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import app.prefs.CachingSharedPreferences;
import java.util.*;
import java.util.regex.Pattern;
import matchers.CollectionMatcher;
import matchers.PatternMatcher;
import matchers.ValueMatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import preferences.restriction.PreferenceRestriction.Matcher2;
import preferences.restriction.PreferenceRestriction.Precondition;

@RunWith(RobolectricTestRunner.class)
public class RestrictionTest {
    /**
     * The backing preferences; reading them directly shows what a write actually stored.
     */
    private final SharedPreferences raw = CachingSharedPreferences.getDefaultPrefs(RuntimeEnvironment.getApplication());
    private final CachingSharedPreferences p = new CachingSharedPreferences(raw) {};
    private final RestrictionRegistry reg = new RestrictionRegistry();

    /**
     * Expects put to throw and checks that the message names the failing matcher as "[Failed
     * matcher: NAME,". The trailing comma keeps a matcher whose name starts with another's from
     * being mistaken for it.
     */
    private void assertRefused(String key, Object value, String matcher) {
        try {
            p.put(key, value);
            fail(key + "=" + value + " was accepted");
        } catch (PreferenceRestriction.RestrictionViolationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[Failed matcher: " + matcher + ","));
        }
    }

    @Test public void writesBreakingRestrictionsAreRefused() {
        reg.forKey("eq").setType(RestrictionType.STRING).isEqualTo("x").unchecked()
            .and("strict").isStrictlyEqualTo(5L).unchecked()
            .and("one").isOneOf(Arrays.asList(1, 2)).whenNotEmpty()
            .and("pre").matchesPattern(Pattern.compile("[a-z]+")).withPrecondition((pr, k, v) -> !"SKIP".equals(v))
            .build();
        reg.forPattern(Pattern.compile("p_.*")).isEqualTo(true).unchecked().build();
        p.setPolicies(reg.snapshot());
        Map<String, Object> exp = new HashMap<>();
        // "SKIP" is accepted for "pre" because its precondition returns false, which skips the
        // pattern check.
        exp.put("eq", "x"); exp.put("strict", 5L); exp.put("one", 2); exp.put("pre", "SKIP"); exp.put("p_1", true);
        // whenNotEmpty lets "" past the one-of check, and "abc" passes the lowercase pattern; the
        // loop below overwrites both.
        assertTrue(p.put("pre", "abc") && p.put("one", ""));
        for (Map.Entry<String, Object> e : exp.entrySet()) assertTrue(p.put(e.getKey(), e.getValue()));
        assertRefused("eq", 5, "MATCHER_TYPE_STRING");
        assertRefused("eq", "y", "MATCHER_VALUE");
        assertRefused("strict", 5, "MATCHER_VALUE_STRICT");
        assertRefused("one", 3, "MATCHER_COLLECTION");
        assertRefused("pre", "ABC", "MATCHER_PATTERN");
        assertRefused("p_2", false, "MATCHER_VALUE");
        // Refused writes leave the backing store unchanged, so it holds exactly the last accepted
        // value for each key.
        assertEquals(exp, raw.getAll());
    }

    @Test public void namedRestrictionWinsOverPatternAndItsTypeCoercesValues() {
        // "n" also matches this pattern, yet the named rule alone applies: its type lets "12"
        // through and stores it as the integer 12, and the pattern's value check is not applied.
        reg.forPattern(Pattern.compile("n.*")).isEqualTo("p").unchecked().build();
        reg.forKey("n").setType(RestrictionType.INTEGER).build();
        p.setPolicies(reg.snapshot());
        assertEquals(RestrictionType.INTEGER, p.getValueType("n"));
        assertTrue(p.put("n", "12"));
        assertEquals(12, raw.getAll().get("n"));
        assertEquals(12, p.getInt("n", 0));
        p.setForceLocal(true);
        assertTrue(p.put("n", 13L));
        assertEquals(13, p.getIntValue("n", 0));
        // "nx" has no named rule, so the pattern rule decides.
        assertTrue(p.put("nx", "p"));
        assertRefused("nx", "q", "MATCHER_VALUE");
    }

    @Test public void registeringAgainMergesMatchersAndReplacesType() {
        Pattern pat = Pattern.compile("q.*");
        reg.forKey("k").setType(RestrictionType.INTEGER).isOneOf(Arrays.asList(1, 2)).unchecked().build();
        // A second registration for the same key adds its matchers to the first, so a value must
        // be in both {1,2} and {2,3}, which leaves only 2. Because it sets no type, INTEGER is
        // replaced by ANY.
        reg.forKey("k").isOneOf(Arrays.asList(2, 3)).unchecked().build();
        reg.forPattern(pat).setType(RestrictionType.INTEGER).isOneOf(Arrays.asList(1, 2)).unchecked().build();
        // The pattern registrations merge in the same way.
        reg.forPattern(pat).isOneOf(Arrays.asList(2, 3)).unchecked().build();
        p.setPolicies(reg.snapshot());
        for (String key : new String[]{"k", "q1"}) {
            assertEquals(RestrictionType.ANY, p.getValidator(key).getType());
            assertRefused(key, 1, "MATCHER_COLLECTION");
            assertRefused(key, 3, "MATCHER_COLLECTION");
            assertTrue(p.put(key, 2));
        }
    }

    @Test public void validateChecksTypesThenMatchersAndReportsOnlyTheFirstFailure() {
        Map<Matcher2, Precondition> matchers = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, which decides the first reported failure. The
        // precondition skips the strict value check when the value is 7.
        matchers.put(new ValueMatcher(5, true), (pr, k, v) -> !Integer.valueOf(7).equals(v));
        matchers.put(new PatternMatcher(Pattern.compile("x"), false), null);
        PreferenceRestriction r = new PreferenceRestriction("k", matchers);
        r.setType(RestrictionType.INTEGER);
        r.setSecondaryType(RestrictionType.INTEGER_STRICT);
        List<String> failed = new ArrayList<>();
        r.setFailureHandler((pr, k, v, m) -> failed.add(m.getName()));
        // Trace of the cases: "abc" fails the INTEGER type; "5" converts to an integer but fails
        // INTEGER_STRICT; 6 passes both types but is not 5; 7 skips the value matcher and fails
        // pattern "x"; 5 passes the value check and fails the pattern.
        Object[][] cases = {{"abc", "MATCHER_TYPE_INTEGER"}, {"5", "MATCHER_TYPE_INTEGER_STRICT"},
            {6, "MATCHER_VALUE_STRICT"}, {7, "MATCHER_PATTERN"}, {5, "MATCHER_PATTERN"}};
        for (Object[] c : cases) {
            failed.clear();
            assertFalse(r.validate(p, "k", c[0]));
            assertEquals(Collections.singletonList(c[1]), failed);
        }
        // Removing the pattern matcher from this map changes r's result, so r reads the map it was
        // given; 5 and 7 now pass.
        matchers.remove(matchers.keySet().toArray()[1]);
        assertTrue(r.validate(p, "k", 5));
        assertTrue(r.validate(p, "k", 7));
    }

    @Test public void matchersCompareByTextUnlessStrict() {
        // Without strict, values compare by text, so 5 matches "5". Strict needs the same type, so
        // 5L fails against 5.
        assertTrue(new ValueMatcher(5, false).matches2(p, "k", "5"));
        assertFalse(new ValueMatcher(5, true).matches2(p, "k", "5"));
        assertFalse(new ValueMatcher(5L, true).matches2(p, "k", 5));
        assertTrue(new ValueMatcher(null, false).matches2(p, "k", null));
        // null matches only null, not the text "null".
        assertFalse(new ValueMatcher(null, false).matches2(p, "k", "null"));
        Pattern digits = Pattern.compile("\\d+");
        // The non-strict pattern check tests the text of 12 against the whole pattern, so "12a"
        // fails. Strict refuses a non-string, and null never matches.
        assertTrue(new PatternMatcher(digits, false).matches2(p, "k", 12));
        assertFalse(new PatternMatcher(digits, true).matches2(p, "k", 12));
        assertFalse(new PatternMatcher(digits, false).matches2(p, "k", null));
        assertFalse(new PatternMatcher(digits, false).matches2(p, "k", "12a"));
        // The same rule holds for collections: "2" is found in {1,2} unless the check is strict.
        assertTrue(new CollectionMatcher(Arrays.asList(1, 2), false).matches2(p, "k", "2"));
        assertFalse(new CollectionMatcher(Arrays.asList(1, 2), true).matches2(p, "k", "2"));
        assertFalse(new CollectionMatcher(Arrays.asList(1, 2), false).matches2(p, "k", 3));
    }

    @Test public void typeNamesResolveIgnoringCase() {
        assertEquals(RestrictionType.LONG, RestrictionType.fromTypeName("long"));
        assertEquals(RestrictionType.STRINGSET, RestrictionType.fromTypeName("StringSet"));
        assertEquals(RestrictionType.INTEGER_STRICT, RestrictionType.fromTypeName("integer_strict"));
        // Unknown and null names fall back to ANY, while SimpleType returns null for names it
        // lacks.
        assertEquals(RestrictionType.ANY, RestrictionType.fromTypeName("nope"));
        assertEquals(RestrictionType.ANY, RestrictionType.fromTypeName(null));
        assertEquals(RestrictionType.SimpleType.FLOAT, RestrictionType.SimpleType.fromTypeName("float"));
        assertNull(RestrictionType.SimpleType.fromTypeName("STRINGSET"));
        assertTrue(RestrictionType.LONG_STRICT.isStrict());
        assertFalse(RestrictionType.LONG.isStrict());
        Locale locale = Locale.getDefault();
        // Turkish case mapping treats the letter i differently, so this checks that isStrict does
        // not depend on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(RestrictionType.INTEGER_STRICT.isStrict());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
