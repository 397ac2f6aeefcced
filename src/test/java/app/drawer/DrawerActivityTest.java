/*
 * Robolectric tests for DrawerActivity: selection, fragment switching, the back stack, a card view
 * above the rows, keys, badges and styling. T builds a fixed list of a header, Home and Notes
 * fragment items, a plain About item and optional fillers from static settings that reset()
 * restores before each test, and records clicks and selection callbacks in calls. createItems may
 * wait on gate, so some tests act before the items exist; startT otherwise polls the looper until
 * a fragment fills the content frame. Row helpers look views up by adapter position through the
 * list's layout manager.
 */
package app.drawer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.example.ExampleDrawerActivity;
import app.example.ExampleRun;
import app.ui.R;
import app.ui.util.DrawerIds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    public static class F extends Fragment {
        /**
         * Lets assertions tell which fragment item created the shown fragment.
         */
        String name;
    }

    /** Header, Home and Notes (fragments), About (plain, click result settable), fillers. */
    public static class T extends DrawerActivity {
        /**
         * Static because Robolectric builds T; tests set these before startT and reset() restores
         * the defaults.
         */
        static int fillers;
        static boolean stack;
        static MenuItemStyle style;
        static CountDownLatch gate;
        /**
         * Returned by About's click; false leaves the selection where it was, as
         * plainItemResultDecidesSelection asserts.
         */
        boolean result;
        final List<String> calls = new ArrayList<>();

        @Override
        protected Configuration2 createConfiguration() { return Configuration2.create(); }
        @Override
        public MenuItemStyle createDrawerConfig() { return style; }
        @Override
        public List<DrawerItem> createItems() {
            try {
                // Waits up to five seconds for the test to open the gate; on interrupt or timeout
                // it goes on building.
                if (gate != null) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            DrawerItemBuilder b = new DrawerItemBuilder(this).addHeader(R.string.example_browse)
                    .addFragmentItem(R.string.example_home, null, args -> frag("Home"))
                    .addFragmentItem(R.string.example_notes, null, args -> frag("Notes"))
                    .addItem(R.string.example_about, null, new DrawerItem.ItemListener() {
                        public boolean onItemClick(DrawerItem i, DrawerActivity a, Bundle b) {
                            calls.add("click");
                            return result;
                        }
                        public boolean onItemLongClick(DrawerItem i, DrawerActivity a) {
                            calls.add("long");
                            return true;
                        }
                    });
            // Fillers with no listener make the list longer than the screen for the scrolling and
            // key tests.
            for (int i = 0; i < fillers; i++) b.addTitledItem("F" + i, null, null);
            return b.build();
        }
        static F frag(String name) { F f = new F(); f.name = name; return f; }
        @Override
        public DrawerItem getDefaultItem() { return getItems().get(1); }
        @Override
        public int getMaxBackStackSize() { return 1; }
        @Override
        public boolean isBackStackEnabled() { return stack; }
        @Override
        public void onItemSelected(DrawerItem item, boolean select) { calls.add(select + " " + item.getTitle()); }
    }

    @Before
    public void reset() {
        T.fillers = 0; T.stack = true; T.style = new MenuItemStyle(); T.gate = null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the drawer's slide animation to its end. */
    static void settle(DrawerActivity a) {
        // A hundred 16 ms frames, about 1.6 seconds, calling computeScroll each frame so the
        // drawer's scroll keeps moving.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.getDrawerLayout().computeScroll();
        }
    }

    static T startT() throws InterruptedException {
        T a = Robolectric.buildActivity(T.class).setup().get();
        // With a gate set the items are held back, so the caller opens it and waits itself.
        if (T.gate == null) waitShown(a);
        return a;
    }

    static void waitShown(DrawerActivity a) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about five seconds, until a fragment sits in the
        // content frame.
        for (int i = 0; i < 500 && shown(a) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    static Fragment shown(DrawerActivity a) {
        return a.getSupportFragmentManager().findFragmentById(DrawerIds.content_frame);
    }

    static String name(DrawerActivity a) { return ((F) shown(a)).name; }

    /**
     * Gives null for a position that isn't laid out, so callers only use visible rows.
     */
    static View row(DrawerActivity a, int i) { return a.getRecyclerView().getLayoutManager().findViewByPosition(i); }

    static TextView title(DrawerActivity a, int i) { return row(a, i).findViewById(DrawerIds.title); }

    static void tap(DrawerActivity a, int i) { row(a, i).performClick(); idle(); }

    static String bar(DrawerActivity a) { return String.valueOf(a.getSupportActionBar().getTitle()); }

    static void selected(DrawerActivity a, int yes, int no) {
        assertTrue(row(a, yes).isSelected());
        assertFalse(row(a, no).isSelected());
    }

    /**
     * Sends a full press, down then up, and lets any drawer animation finish.
     */
    static void key(DrawerActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle(a);
    }

    static View card(DrawerActivity a) {
        View v = new View(a);
        // -1 is MATCH_PARENT for the width; the 300-pixel height is only a request.
        v.setLayoutParams(new RecyclerView.LayoutParams(-1, 300));
        return v;
    }

    @Test
    public void startSelectsDefaultItem() throws InterruptedException {
        ExampleDrawerActivity a = ExampleRun.start();
        assertEquals("Home", bar(a));
        assertTrue(ExampleRun.shown(a) instanceof ExampleDrawerActivity.TextFragment);
        // The example's six items all fit on screen, so each has a child view.
        assertEquals(6, a.getRecyclerView().getChildCount());
        String[] titles = {"Browse", "Home", "Notes", "Tools", "About", "Pick a folder"};
        for (int i = 0; i < 6; i++) {
            assertEquals(titles[i], title(a, i).getText().toString());
            // Only rows 0 and 3 carry a badge layout, and only the default row 1 starts selected.
            assertEquals(i == 0 || i == 3, row(a, i).findViewById(DrawerIds.badgeLayout) != null);
            assertEquals(i == 1, row(a, i).isSelected());
        }
        assertNotNull(a.getTypeface());
        // The activity's typeface is applied to row titles.
        assertSame(a.getTypeface(), title(a, 1).getTypeface());
    }

    @Test
    public void tapFragmentItem() throws InterruptedException {
        T a = startT();
        Fragment home = shown(a);
        // Tapping the already selected item keeps the same fragment instance.
        tap(a, 1);
        assertSame(home, shown(a));
        tap(a, 2);
        assertEquals("Notes", name(a));
        assertEquals("Notes", bar(a));
        selected(a, 2, 1);
        // With the drawer open, a tap first shows a PlaceholderFragment; the chosen fragment
        // appears only once the drawer has closed.
        a.getDrawerLayout().openDrawer(a.getRecyclerView(), false);
        tap(a, 1);
        assertTrue(shown(a) instanceof DrawerActivity.PlaceholderFragment);
        settle(a);
        assertFalse(a.getDrawerLayout().isDrawerOpen(a.getRecyclerView()));
        assertEquals("Home", name(a));
    }

    @Test
    public void plainItemResultDecidesSelection() throws InterruptedException {
        T a = startT();
        a.calls.clear();
        // About answers false: the click is recorded and onItemSelected gets false, so the bar
        // title and selection stay on Home.
        tap(a, 3);
        assertEquals("[click, false About]", a.calls.toString());
        assertEquals("Home", bar(a));
        selected(a, 1, 3);
        // Answering true selects About and shows its title, but the content stays Home because
        // About creates no fragment.
        a.result = true;
        tap(a, 3);
        assertEquals("About", bar(a));
        selected(a, 3, 1);
        assertEquals("Home", name(a));
        a.calls.clear();
        // Tapping About while it is selected adds nothing to calls, so only the long click is
        // recorded.
        tap(a, 3);
        assertTrue(row(a, 3).performLongClick());
        assertEquals("[long]", a.calls.toString());
    }

    @Test
    public void backStepsThroughTrimmedStack() throws InterruptedException {
        T a = startT();
        // Taps Notes, Home, Notes, Home; with a stack of one, back then shows Notes, then Home,
        // then finishes, and the cap of ten stops the loop if finishing never happens.
        for (int i : new int[] {2, 1, 2, 1}) tap(a, i);
        List<String> seen = new ArrayList<>();
        while (!a.isFinishing() && seen.size() < 10) {
            a.onBackPressed();
            idle();
            seen.add(bar(a) + (a.isFinishing() ? " finish" : ""));
        }
        assertEquals("[Notes, Home, Home finish]", seen.toString());
    }

    @Test
    public void backWithStackOff() throws InterruptedException {
        // With the back stack off, back finishes the activity even after a switch of item.
        T.stack = false;
        T a = startT();
        tap(a, 2);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cardViewShiftsRows() throws InterruptedException {
        ExampleDrawerActivity a = ExampleRun.start();
        View card = card(a);
        a.setCardView(card);
        idle();
        assertSame(card, row(a, 0));
        // The activity sets the card's height itself, replacing the 300 requested.
        assertEquals(136, card.getLayoutParams().height);
        // The card takes position 0, so each item moves down a row: Home is now row 2.
        assertEquals("Home", title(a, 2).getText().toString());
        selected(a, 2, 1);
        tap(a, 3);
        assertEquals("Notes", bar(a));
        selected(a, 3, 2);
        // Rebuilding keeps the card in front and selects the default Home again.
        a.rebuildItems();
        idle();
        assertSame(card, row(a, 0));
        selected(a, 2, 3);
    }

    @Test
    public void secondCardViewReplacesFirst() throws InterruptedException {
        T a = startT();
        View second = card(a);
        a.setCardView(card(a));
        idle();
        a.setCardView(second);
        idle();
        assertSame(second, row(a, 0));
        // Setting the same card again still leaves a single card in front.
        a.setCardView(second);
        idle();
        assertSame(second, row(a, 0));
        assertEquals("Home", title(a, 2).getText().toString());
    }

    @Test
    public void tappedRowIsHighlightedAfterScrolling() throws InterruptedException {
        T.fillers = 20;
        T a = startT();
        RecyclerView list = a.getRecyclerView();
        // Position 23 is the last of 24 rows; scrolling away and back before each round recycles
        // row views, and the tapped row must still be the only one highlighted.
        for (int far : new int[] {23, 23, 20}) {
            list.smoothScrollToPosition(far);
            settle(a);
            list.scrollToPosition(0);
            idle();
            for (int i = 1; i < list.getChildCount(); i++) {
                if (i == 3) continue; // About refuses the selection
                tap(a, i);
                for (int j = 0; j < list.getChildCount(); j++)
                    assertEquals("row " + j + " after tapping " + i, j == i, row(a, j).isSelected());
            }
        }
    }

    @Test
    public void notificationCountShowsInRow() throws InterruptedException {
        T a = startT();
        a.getItems().get(2).setNotificationCount(7);
        // The row only shows the new count once the adapter is told the item changed; 0 hides the
        // count.
        a.getAdapter().notifyItemChanged(2);
        settle(a);
        TextView count = row(a, 2).findViewById(DrawerIds.count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("7", count.getText().toString());
        a.getItems().get(2).setNotificationCount(0);
        a.getAdapter().notifyItemChanged(2);
        settle(a);
        assertEquals(View.GONE, row(a, 2).findViewById(DrawerIds.count).getVisibility());
    }

    @Test
    public void duringSetupCardViewIsKeptAndRebuildIgnored() throws InterruptedException {
        // The gate holds createItems, so setCardView and rebuildItems arrive during setup: the
        // card must be kept and the rebuild ignored.
        T.gate = new CountDownLatch(1);
        T a = startT();
        View card = card(a);
        a.setCardView(card);
        a.rebuildItems();
        T.gate.countDown();
        waitShown(a);
        assertSame(card, row(a, 0));
        assertEquals("Home", title(a, 2).getText().toString());
        selected(a, 2, 3);
    }

    @Test
    public void destroyDuringSetupDropsTheFinish() throws InterruptedException {
        T.gate = new CountDownLatch(1);
        ActivityController<T> c = Robolectric.buildActivity(T.class).setup();
        // Destroys the activity while its items are still held back.
        c.pause().stop().destroy();
        T.gate.countDown();
        // Waits up to five seconds for the adapter, then runs the looper a few more times so any
        // posted work has run.
        for (int i = 0; i < 500 && c.get().getAdapter() == null; i++) Thread.sleep(10);
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull(c.get().getAdapter());
        // The adapter exists but was never attached to the list of the destroyed activity.
        assertNull(c.get().getRecyclerView().getAdapter());
    }

    @Test
    public void rebuildItemsSelectsDefaultAgain() throws InterruptedException {
        ExampleDrawerActivity a = ExampleRun.start();
        DrawerItem oldHome = a.getItems().get(1);
        tap(a, 2);
        a.rebuildItems();
        idle();
        // Rebuilding makes new item objects and selects the default Home again, with its fragment
        // shown.
        assertNotSame(oldHome, a.getItems().get(1));
        assertTrue(a.getItems().get(1).isSelected());
        assertEquals("Home", bar(a));
        selected(a, 1, 2);
        assertEquals("Welcome home", ((TextView) ExampleRun.shown(a).getView()).getText().toString());
    }

    @Test
    public void keys() throws InterruptedException {
        T.fillers = 20;
        T a = startT();
        RecyclerView list = a.getRecyclerView();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // One DPAD press scrolls the list by 20 pixels and the opposite press brings it back to 0.
        assertEquals(20, list.computeVerticalScrollOffset());
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, list.computeVerticalScrollOffset());
        tap(a, 2);
        // MENU opens the drawer and BACK closes it without leaving Notes; two MENU presses open
        // and close it, and BACK then goes back to Home.
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.getDrawerLayout().isDrawerOpen(list));
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.getDrawerLayout().isDrawerOpen(list));
        assertEquals("Notes", bar(a));
        key(a, KeyEvent.KEYCODE_MENU);
        key(a, KeyEvent.KEYCODE_MENU);
        assertFalse(a.getDrawerLayout().isDrawerOpen(list));
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("Home", bar(a));
    }

    /**
     * Checks a row's title colour, title alpha and background colour together.
     */
    static void looks(DrawerActivity a, int row, int text, float alpha, int bg) {
        assertEquals(text, title(a, row).getCurrentTextColor());
        assertEquals(alpha, title(a, row).getAlpha(), 0);
        assertEquals(bg, ((ColorDrawable) row(a, row).getBackground()).getColor());
    }

    @Test
    public void styleReachesRows() throws InterruptedException {
        GradientDrawable rowBg = new GradientDrawable();
        ColorDrawable listBg = new ColorDrawable(0xFF000002);
        // Every setting gets a distinct colour so each assertion shows which setting reached which
        // view; the drawable given to setIcon becomes the list's background.
        T.style = new MenuItemStyle().setTextColor(0xFF000010).setSelectedTextColor(0xFF000020)
                .setBackgroundColor(0xFF000030).setSelectedBackground(0xFF000040)
                .setAccentColor(0xFF000050).setDividerColor(0xFF000060).setNormalAlpha(0.5f)
                .setSelectedAlpha(0.9f).setBackgroundDrawable(rowBg).setIcon(listBg);
        T a = startT();
        assertSame(listBg, a.getRecyclerView().getBackground());
        View divider = row(a, 0).findViewById(DrawerIds.background);
        assertEquals(0xFF000060, ((ColorDrawable) divider.getBackground()).getColor());
        // The header row takes the divider and accent colours rather than the row colours.
        assertEquals(0xFF000050, title(a, 0).getCurrentTextColor());
        // Unselected item rows use the background drawable; the selected row uses the selected
        // colours instead.
        assertSame(rowBg, row(a, 2).getBackground());
        assertEquals(0xFF000010, title(a, 2).getCurrentTextColor());
        assertEquals(0.5f, title(a, 2).getAlpha(), 0);
        looks(a, 1, 0xFF000020, 0.9f, 0xFF000040);
        tap(a, 2);
        looks(a, 1, 0xFF000010, 0.5f, 0xFF000030);
        looks(a, 2, 0xFF000020, 0.9f, 0xFF000040);
        // With only a selected background set, a row that loses the selection is left with no
        // background.
        T.style = new MenuItemStyle().setSelectedBackground(0xFF000040);
        a = startT();
        tap(a, 2);
        assertNull(row(a, 1).getBackground());
    }
}
