/*
 * Starts the example activity under Robolectric and keeps running the main looper until the
 * default TextFragment is in the content frame. It then prints the action bar title, each drawer
 * row's title and whether that row is selected, and the text the shown fragment displays.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.DrawerIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example under Robolectric and prints what it shows:
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** Runs the main looper until the drawer's setup task has finished and the default item shows. */
    public static ExampleDrawerActivity start() throws InterruptedException {
        ExampleDrawerActivity activity = Robolectric.buildActivity(ExampleDrawerActivity.class).setup().get();
        // Each round idles the main looper and then sleeps 10 ms, so 500 rounds wait at least 5
        // seconds. The loop returns after the last round whether or not the fragment has shown.
        for (int i = 0; i < 500 && !(shown(activity) instanceof ExampleDrawerActivity.TextFragment); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** The fragment in the content frame. */
    public static Fragment shown(ExampleDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(DrawerIds.content_frame);
    }

    @Test
    public void run() throws InterruptedException {
        ExampleDrawerActivity activity = start();
        System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.getRecyclerView();
        // getChildCount counts only the rows the RecyclerView has laid out, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(DrawerIds.title);
            System.out.println("Drawer row " + i + ": " + title.getText() + (row.isSelected() ? " (selected)" : ""));
        }
        Fragment fragment = shown(activity);
        System.out.println("Fragment on screen: " + fragment.getClass().getSimpleName()
                + " showing \"" + ((TextView) fragment.getView()).getText() + "\"");
    }
}
