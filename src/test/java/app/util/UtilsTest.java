/*
 * Robolectric tests for the app's small helpers. Each test drives one helper through a real
 * framework object and checks the effect it can observe: started intents, filtered text, shadow
 * permission and app-op state, resource-derived sizes, and values drawn from the iterator and
 * random helpers. The tests share only the application context held in app. Every activity is
 * built fresh with Robolectric and taken through setup, so each test starts from a created,
 * started and resumed state.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.filter.PatternInputFilter;
import app.permission.Permissions;
import app.prefs.DelegatePreferenceActivity;
import app.ui.util.ViewUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The Robolectric application for the current test, used as the context for helpers that need
     * no activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Minimal subclass that gives DelegatePreferenceActivity a one-entry screen, so the test can
     * check that the preference content and the AppCompat action bar appear together.
     */
    public static class SettingsActivity extends DelegatePreferenceActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            // One checkbox makes the list adapter's count exactly 1, which the test asserts.
            CheckBoxPreference box = new CheckBoxPreference(this);
            box.setKey("sync");
            box.setTitle("Sync");
            screen.addPreference(box);
            setPreferenceScreen(screen);
        }

        /**
         * Widens the protected getDelegate so tests in this class can query the delegate's action
         * bar and views.
         */
        androidx.appcompat.app.AppCompatDelegate delegate() {
            return getDelegate();
        }
    }

    @Test
    public void delegatePreferenceActivityShowsScreenUnderAppCompatBar() {
        // setup() takes the activity through create, start and resume, so the delegate has
        // installed its action bar before the asserts run.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(activity.delegate().getSupportActionBar());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The content sits inside the delegate's content container, below its action bar.
        assertNotNull(activity.delegate().findViewById(android.R.id.list));
        assertNotNull(activity.findViewById(androidx.appcompat.R.id.action_bar));
        // A title set on the activity must reach the support action bar, which shows that the
        // delegate forwards title changes.
        activity.setTitle("Settings");
        assertEquals("Settings", activity.delegate().getSupportActionBar().getTitle());
    }

    @Test
    public void patternInputFilterKeepsMatchingCharacters() {
        EditText text = new EditText(app);
        PatternInputFilter filter = new PatternInputFilter(Pattern.compile("[0-9]"));
        text.setFilters(new InputFilter[]{filter});
        // The append passes through the filter, which drops the letters, so "a1b2" becomes "12".
        text.getText().append("a1b2");
        assertEquals("12", text.getText().toString());
        // A null return is the InputFilter way of accepting the source unchanged, and it is
        // expected here because every character of "34" matches.
        assertNull(filter.filter("34", 0, 2, new SpannableStringBuilder(), 0, 0));
    }

    @Test
    public void patternInputFilterReadsOnlyTheInsertedPart() {
        EditText text = new EditText(app);
        text.setFilters(new InputFilter[]{new PatternInputFilter(Pattern.compile("[0-9]"))});
        // Only the range 0..2, "9x", is inserted, so the filter must look only between start and
        // end; the 8 and 7 never reach the text, and the x is dropped, leaving "9".
        text.append("9x8y7", 0, 2);
        assertEquals("9", text.getText().toString());
    }

    @Test
    public void appUtils() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.goHome(activity);
        // goHome is expected to start a launcher intent with ACTION_MAIN and CATEGORY_HOME.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        assertTrue(AppUtils.isPackageInstalled(app, app.getPackageName()));
        assertFalse(AppUtils.isPackageInstalled(app, "no.such.package"));

        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // While the shadow ActivityManager reports no services, the lookup fails. After one
        // RunningServiceInfo naming this class is injected, the same call returns true, so the
        // match is made on the service's component class.
        assertFalse(AppUtils.isServiceRunning(app, UtilsTest.class));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, UtilsTest.class);
        shadowOf(manager).setServices(Collections.singletonList(info));
        assertTrue(AppUtils.isServiceRunning(app, UtilsTest.class));

        assertEquals("x", AppUtils.requireNonNull("x"));
        // A null argument is reported as IllegalStateException, not NullPointerException.
        assertThrows(IllegalStateException.class, () -> AppUtils.requireNonNull(null));
        // Blank counts as missing: whitespace-only text and null both yield the default, while a
        // non-blank value comes back untrimmed, spaces included.
        assertEquals("d", AppUtils.valueOrDefault(" \t", "d"));
        assertEquals("d", AppUtils.valueOrDefault(null, "d"));
        assertEquals(" v ", AppUtils.valueOrDefault(" v ", "d"));
    }

    @Test
    public void intentUtils() {
        // A null intent gives false instead of throwing.
        assertFalse(IntentUtils.getBooleanExtraSafe("k", null));
        assertTrue(IntentUtils.getBooleanExtraSafe("k", new Intent().putExtra("k", true)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // restartActivity finishes the current activity and starts a new instance of the same
        // class; the flags must equal exactly these three ORed together.
        IntentUtils.restartActivity(activity);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK,
                restart.getFlags());
    }

    @Test
    public void permissions() {
        // The storage checks follow the runtime grant state in the shadow application, first
        // denied and then granted.
        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        assertFalse(Permissions.hasReadStoragePermission(app));
        assertFalse(Permissions.hasWriteStoragePermission(app));
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(Permissions.hasReadStoragePermission(app));
        assertTrue(Permissions.hasWriteStoragePermission(app));

        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage-stats access is read from the app-op mode for this uid and package: MODE_IGNORED
        // gives false and MODE_ALLOWED gives true.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(Permissions.hasUsageStatsPermission(app));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(Permissions.hasUsageStatsPermission(app));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void viewUtils() {
        // The tint is applied as a LightingColorFilter whose multiply and add colours both equal
        // the requested colour.
        Drawable tinted = ViewUtils.tintDrawable(new ColorDrawable(0xFF000000), 0xFF336699);
        LightingColorFilter filter = (LightingColorFilter) tinted.getColorFilter();
        assertEquals(0xFF336699, filter.getColorMultiply());
        assertEquals(0xFF336699, filter.getColorAdd());

        // 16 at density 3.0 gives 16 × 3 = 48.
        assertEquals(48f, ViewUtils.scaleByDensity(16f, app), 0.001f);
        assertNotNull(ViewUtils.getDrawableCompat(app, android.R.drawable.ic_delete));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertFalse(ViewUtils.hasNestedFragment(activity));
        new DialogFragment().show(activity.getSupportFragmentManager(), "dialog");
        // show() only commits a transaction; running the pending transactions makes the dialog
        // fragment present before hasNestedFragment looks.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(ViewUtils.hasNestedFragment(activity));

        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // resolveThemeAttribute returns the attribute's packed dimension data, so converting it
        // with the display metrics must give the same pixel size as the AppCompat default action
        // bar height.
        assertEquals(app.getResources().getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_bar_default_height_material),
                android.util.TypedValue.complexToDimensionPixelSize(
                        ViewUtils.resolveThemeAttribute(activity, androidx.appcompat.R.attr.actionBarSize),
                        app.getResources().getDisplayMetrics()));
    }

    @Test
    public void peekingIteratorAndRandoms() {
        // peek returns the next element without consuming it, so "a" is seen twice.
        PeekingIterator<String> it = new PeekingIterator<>(Arrays.asList("a", "b").iterator());
        assertEquals("a", it.peek());
        // hasReturnedOne is true only right after the first next() and is false again after the
        // second.
        assertFalse(it.hasReturnedOne());
        assertEquals("a", it.next());
        assertTrue(it.hasReturnedOne());
        assertEquals("b", it.peek());
        assertEquals("b", it.next());
        assertFalse(it.hasReturnedOne());
        assertFalse(it.hasNext());
        // Once the iterator is exhausted, peek and next both throw NoSuchElementException.
        assertThrows(NoSuchElementException.class, it::peek);
        assertThrows(NoSuchElementException.class, it::next);

        assertTrue(RandomIds.randomString(20).matches("[0-9a-v]{1,4}"));
        for (int i = 0; i < 50; i++) {
            // Bounds passed high value first still yield values in 2..5.
            int value = RandomUtils.randomInRange(5, 2);
            assertTrue(value >= 2 && value <= 5);
        }
    }

    @Test
    public void randomInRangeKeepsNegativeBounds() {
        Set<Integer> seen = new HashSet<>();
        // 500 draws from -3..3 should reach each of the seven values, which shows both ends are
        // inclusive and negative ranges keep their sign.
        for (int i = 0; i < 500; i++) {
            int value = RandomUtils.randomInRange(-5, -1);
            assertTrue(value + "", value >= -5 && value <= -1);
            seen.add(RandomUtils.randomInRange(-3, 3));
        }
        assertEquals(new HashSet<>(Arrays.asList(-3, -2, -1, 0, 1, 2, 3)), seen);
    }
}
