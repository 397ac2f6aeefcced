/*
 * Robolectric tests for ManagedDialog, its hosting FragmentDialogActivity, MessageDialog and
 * TrackingAdapter. Host reads a static flag, set before each activity is built, to choose whether
 * pausing dismisses dialogs, and Dlg counts onDismissed calls so tests can assert it ran exactly
 * once. Each test drives the lifecycle through an ActivityController and drains the main looper
 * with idle() so posted dismissals and fragment transactions have run before the assertions.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.DrawerIds;
import app.ui.util.StringIds;
import app.ui.util.filepicker.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ManagedDialogsTest {
    /**
     * A dialog theme for the theme-taking constructors, to check themed dialogs behave like plain
     * ones.
     */
    static final int THEME = android.R.style.Theme_Material_Light_Dialog_Alert;

    public static class Host extends FragmentDialogActivity {
        /**
         * Static because Robolectric builds the activity; host() must set it before setup() calls
         * createConfiguration.
         */
        static boolean onPause;

        @Override
        protected Configuration2 createConfiguration() {
            return Configuration2.create().setDismissOnPause(onPause);
        }
    }

    static class Dlg extends ManagedDialog {
        /**
         * Incremented by each onDismissed call; the tests expect exactly 1 after any number of
         * closes.
         */
        int closed;
        Dlg(Context c) { super(c); }
        Dlg(Context c, int theme) { super(c, theme); }
        @Override protected void onDismissed() { closed++; }
    }

    public static class Df extends DialogFragment {}

    /**
     * Shows a child DialogFragment from onCreate, so pausing can be checked against dialogs held
     * in a nested fragment manager.
     */
    public static class Parent extends Fragment {
        @Override
        public void onCreate(Bundle b) {
            super.onCreate(b);
            new Df().show(getChildFragmentManager(), "child");
        }
    }

    /**
     * Runs the tasks queued on the main looper so far, such as posted dismissals.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ActivityController<Host> host(boolean onPause) {
        Host.onPause = onPause;
        return Robolectric.buildActivity(Host.class).setup();
    }

    @Test
    public void destroyClosesCancelableDialogsOnly() {
        ActivityController<Host> c = host(false);
        Host a = c.get();
        Dlg plain = new Dlg(a), themed = new Dlg(a, THEME), kept = new Dlg(a), again = new Dlg(a);
        kept.setCancelableFlag(false);
        again.setCancelableFlag(false);
        // Turned off and then on again, so the last flag set must win: again is closed on destroy
        // like plain.
        again.setCancelableFlag(true);
        for (Dlg d : new Dlg[]{plain, themed, kept, again}) d.show();
        c.pause();
        idle();
        // With dismiss-on-pause off, pausing leaves dialogs showing.
        assertTrue(plain.isShowing());
        // Destroy closes each cancelable dialog once and leaves the non-cancelable kept showing.
        c.stop().destroy();
        idle();
        assertEquals(1, plain.closed);
        assertEquals(1, themed.closed);
        assertEquals(1, again.closed);
        assertTrue(kept.isShowing());
        // Once made cancelable, kept can close; dismiss followed by cancel still counts a single
        // onDismissed.
        kept.setCancelableFlag(true);
        kept.dismiss();
        kept.cancel();
        idle();
        assertFalse(kept.isShowing());
        assertEquals(1, kept.closed);
    }

    @Test
    public void pauseClosesDialogsAndDialogFragmentsWhenSet() {
        ActivityController<Host> c = host(true);
        Host a = c.get();
        Dlg d = new Dlg(a), kept = new Dlg(a);
        kept.setCancelableFlag(false);
        d.show();
        kept.show();
        Df top = new Df();
        top.show(a.getSupportFragmentManager(), "top");
        Parent p = new Parent();
        a.getSupportFragmentManager().beginTransaction().add(p, "p").commit();
        idle();
        Df child = (Df) p.getChildFragmentManager().findFragmentByTag("child");
        // Both the top-level and the nested DialogFragment must be showing before the pause.
        assertTrue(top.getDialog().isShowing() && child.getDialog().isShowing());
        // With the flag on, pause closes cancelable dialogs and removes DialogFragments from both
        // managers, but the non-cancelable dialog stays.
        c.pause();
        idle();
        assertEquals(1, d.closed);
        assertTrue(kept.isShowing());
        assertFalse(top.isAdded());
        assertFalse(child.isAdded());
    }

    @Test
    public void onDismissedRunsOnceAndCallerListenersStillRun() {
        Host a = host(false).get();
        int[] calls = new int[2];
        Dlg d = new Dlg(a);
        d.setOnCancelListener(x -> calls[0]++);
        d.setOnDismissListener(x -> calls[1]++);
        d.show();
        // Cancel followed by dismiss must give one onDismissed, one cancel listener call and one
        // dismiss listener call: the caller's listeners don't stop onDismissed.
        d.cancel();
        idle();
        d.dismiss();
        idle();
        assertEquals(1, d.closed);
        assertArrayEquals(new int[]{1, 1}, calls);
        Dlg e = new Dlg(a);
        // A null dismiss listener must still leave onDismissed running.
        e.setOnDismissListener(null);
        e.show();
        e.dismiss();
        idle();
        assertEquals(1, e.closed);
    }

    @Test
    public void messageDialogShowsTitleAndMessage() {
        Host a = host(false).get();
        MessageDialog m = new MessageDialog(a, "T", "A");
        m.show();
        // Back doesn't close a MessageDialog; it stays showing.
        m.onBackPressed();
        assertTrue(m.isShowing());
        assertEquals("T", shadowOf(m).getTitle().toString());
        TextView t = m.findViewById(DrawerIds.messageText);
        assertEquals("A", t.getText().toString());
        m.setMessage("X");
        assertEquals("X", t.getText().toString());
        m.appendMessage("b");
        m.appendMessage("c");
        assertEquals("Ac", t.getText().toString());
        // With two string ids the first is the title and the second the message; the themed form
        // takes the theme first, and a single id gives only a title.
        MessageDialog r = new MessageDialog(a, StringIds.ok, StringIds.cancel);
        MessageDialog th = new MessageDialog(a, THEME, StringIds.cancel, StringIds.ok);
        MessageDialog only = new MessageDialog(a, StringIds.createFolder);
        for (MessageDialog x : new MessageDialog[]{r, th, only}) x.show();
        assertEquals("OK", shadowOf(r).getTitle().toString());
        assertEquals("Cancel", ((TextView) r.findViewById(DrawerIds.messageText)).getText().toString());
        assertEquals("Cancel", shadowOf(th).getTitle().toString());
        assertEquals("OK", ((TextView) th.findViewById(DrawerIds.messageText)).getText().toString());
        assertEquals("Create folder", shadowOf(only).getTitle().toString());
        th.onBackPressed();
        assertTrue(th.isShowing());
    }

    static class Vh extends TrackedViewHolder {
        int released;
        Vh(View v) { super(v); }
        /**
         * Counts calls so destroyReleasesBoundHoldersOnce can check each holder is released once.
         */
        @Override protected void release() { released++; }
    }

    static class Ad extends TrackingAdapter<Vh> {
        List<Vh> made = new ArrayList<>();
        @Override protected void releaseResources() {}
        /**
         * Ten items of 100 pixels in a 250-pixel list, so only the first rows get holders.
         */
        @Override public int getItemCount() { return 10; }

        @Override
        public Vh onCreateViewHolder(ViewGroup p, int type) {
            TextView v = new TextView(p.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
            made.add(new Vh(v));
            return made.get(made.size() - 1);
        }
    }

    @Test
    public void destroyReleasesBoundHoldersOnce() {
        Host a = host(false).get();
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        Ad ad = new Ad();
        rv.setAdapter(ad);
        rv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 100, 250);
        // Rows start at 0, 100 and 200, so three fit in 250 pixels and three holders are made;
        // position 5 has none.
        assertEquals(3, ad.made.size());
        for (int i = 0; i < 3; i++) assertSame(rv.findViewHolderForAdapterPosition(i), ad.getHolderForPosition(i));
        assertNull(ad.getHolderForPosition(5));
        // The second destroy must not release again: each holder counts one release.
        ad.destroy();
        ad.destroy();
        for (Vh h : ad.made) assertEquals(1, h.released);
    }
}
