package app.prefs.util;

import android.content.SharedPreferences;

/**
 * Common supertype of the preference classes that stand in for a {@link SharedPreferences}.
 * Subclasses implement its methods.
 */
public abstract class PrefsBase implements SharedPreferences {
}
