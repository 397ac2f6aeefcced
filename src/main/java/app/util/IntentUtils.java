/*
 * Small Intent helpers: reading a boolean extra from a possibly null intent, and relaunching an
 * activity from its own intent. The relaunch finishes the activity first and then starts it again
 * with flags that clear the activity stack above it, open it in a new task and skip the transition
 * animation.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

public class IntentUtils
{
    public static boolean getBooleanExtraSafe(final String key, final Intent intent)
    {
        // A null intent or a missing key both read as false.
        return intent != null && intent.getBooleanExtra(key, false);
    }

    public static void restartActivity(final Activity activity)
    {
        // setFlags replaces any flags already on the activity's own intent, which is then reused
        // for the relaunch.
        final Intent intent = activity.getIntent()
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.finish();
        activity.startActivity(intent);
    }
}
