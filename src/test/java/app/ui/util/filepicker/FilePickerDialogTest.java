/*
 * Runs FilePickerDialog in a Robolectric AppCompatActivity, with a TemporaryFolder as external
 * storage so the picker starts in a known tree. open shows the dialog, drains the main looper and
 * captures the latest dialog and its ListView. rows reads the adapter's strings, and tap and press
 * simulate click and long-click by row text and then drain the looper again. The listener rec
 * records a single pick in picked and a multi-selection in many, and the tests assert on these
 * after each interaction.
 */
package app.ui.util.filepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import app.ui.util.DrawerIds;
import app.ui.util.filepicker.FilePickerDialog.SelectionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File root;
    AppCompatActivity act;
    AlertDialog dialog;
    ListView list;
    File picked;
    File[] many;

    /**
     * Records what the dialog reports: single selections overwrite picked and multi-selections
     * overwrite many.
     */
    final FilePickerDialog.OnFileSelectedListener rec = new FilePickerDialog.OnFileSelectedListener() {
        @Override public void onFilesSelected(File... files) { many = files; }
        @Override public void onFileSelected(File file, SelectionType type) { picked = file; }
    };

    @Before
    public void setUp() {
        root = tmp.getRoot();
        // Points external storage at the temp folder, so the picker starts there unless a last
        // directory is remembered.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Runs queued main-looper work, such as listing updates and dismissals, before the test
     * asserts anything.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void make(String... paths) throws IOException {
        for (String p : paths) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            // A trailing slash marks a directory; any other path becomes an empty file, with its
            // parent directories created first.
            if (p.endsWith("/")) f.mkdirs(); else f.createNewFile();
        }
    }

    FilePickerDialog open(boolean create, SelectionType type) {
        FilePickerDialog p = new FilePickerDialog(act, create, type).setOnFileSelectedListener(rec).show2();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening replaces dialog and list, so the helpers below always act on the newest
        // picker.
        list = find(dialog.getWindow().getDecorView());
        return p;
    }

    static ListView find(View v) {
        // Depth-first search that returns the first ListView under v, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    List<String> rows() {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) r.add((String) list.getItemAtPosition(i));
        return r;
    }

    View row(String name) {
        int i = rows().indexOf(name);
        // Fails with the row name when it is not listed, then builds a fresh view for it with no
        // view to recycle.
        assertTrue(name, i >= 0);
        return list.getAdapter().getView(i, null, list);
    }

    void tap(String name) {
        int i = rows().indexOf(name);
        // Uses the row index as both position and id.
        list.performItemClick(row(name), i, i);
        idle();
    }

    void press(String name) {
        int i = rows().indexOf(name);
        // Calls the long-click listener directly with the row's view and index.
        list.getOnItemLongClickListener().onItemLongClick(list, row(name), i, i);
        idle();
    }

    Button button(int which) { return dialog.getButton(which); }

    @Test
    public void browseListsSortedGroupsAndRemembersDirectory() throws IOException {
        make("B/", "a/x", "c.txt", "B.txt", "a.txt");
        open(false, SelectionType.FILE);
        // "../" comes first, then directories with a trailing slash, then files, each group
        // ordered ignoring case: a, B, c.
        assertEquals(Arrays.asList("../", "a/", "B/", "a.txt", "B.txt", "c.txt"), rows());
        tap("a/");
        assertEquals(Arrays.asList("../", "x"), rows());
        tap("../");
        assertEquals(6, rows().size());
        tap("a/");
        // A new picker reopens the remembered directory "a/", and setUseLastDirectory(false) lists
        // the storage root again.
        FilePickerDialog p = open(false, SelectionType.FILE);
        assertEquals(Arrays.asList("../", "x"), rows());
        p.setUseLastDirectory(false);
        assertEquals(6, rows().size());
        ShadowEnvironment.setExternalStorageDirectory(new File("/").toPath());
        p.setUseLastDirectory(false);
        // At the filesystem root there is no parent row.
        assertFalse(rows().contains("../"));
    }

    @Test
    public void unreadableDirectoryToastsAndKeepsList() throws IOException {
        make("d/", "f.txt");
        FilePickerDialog p = open(false, SelectionType.DIR);
        List<String> before = rows();
        // A missing directory and a regular file both give the toast and leave the current listing
        // in place.
        ShadowEnvironment.setExternalStorageDirectory(new File(root, "gone").toPath());
        p.setUseLastDirectory(false);
        assertEquals("Cannot read directory", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());
        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageDirectory(new File(root, "f.txt").toPath());
        p.setUseLastDirectory(false);
        assertEquals("Cannot read directory", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // In DIR mode the positive button picks the directory being shown, here still the root.
        assertEquals(root, picked);
    }

    @Test
    public void pickReportsTappedFileOrShownDirectoryByType() throws IOException {
        make("d/g.txt", "f.txt");
        open(false, SelectionType.BOTH);
        // In BOTH mode tapping a file picks it and closes the dialog, while tapping a directory
        // enters it.
        tap("f.txt");
        assertEquals(new File(root, "f.txt"), picked);
        assertFalse(dialog.isShowing());
        open(false, SelectionType.BOTH);
        tap("d/");
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new File(root, "d"), picked);
        assertFalse(dialog.isShowing());
        picked = null;
        open(false, SelectionType.DIR);
        tap("g.txt");
        // In DIR mode tapping a file reports nothing.
        assertNull(picked);
        open(false, SelectionType.FILE);
        // In FILE mode the positive button is hidden, since files are picked by tapping.
        assertEquals(View.GONE, button(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void longPressSelectsFilesForNeutralOk() throws IOException {
        make("d/", "a.txt", "b.txt", "c.txt");
        FilePickerDialog p = open(false, SelectionType.FILE);
        p.setMultiSelect(true);
        Button ok = button(AlertDialog.BUTTON_NEUTRAL);
        // The neutral OK stays invisible until at least one file is selected; a long press toggles
        // a file, and directories cannot be selected.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        press("a.txt");
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("OK", ok.getText().toString());
        press("a.txt");
        assertEquals(View.INVISIBLE, ok.getVisibility());
        press("d/");
        assertEquals(View.INVISIBLE, ok.getVisibility());
        press("a.txt");
        // The on-screen child index is the adapter position minus the first visible position.
        TextView shown = (TextView) list.getChildAt(rows().indexOf("a.txt") - list.getFirstVisiblePosition());
        assertTrue(shown.isActivated());
        int background = ((ColorDrawable) shown.getBackground().getCurrent()).getColor();
        // The activated row's text must contrast with its background by a ratio above 3.
        assertTrue(ColorUtils.calculateContrast(shown.getCurrentTextColor(), background) > 3);
        // Reusing a.txt's row view for b.txt must not carry a selected state over.
        assertFalse(list.getAdapter().getView(rows().indexOf("b.txt"), row("a.txt"), list).isSelected());
        // While a selection exists, taps toggle files instead of picking them: b.txt is added and
        // c.txt is added then removed, leaving a.txt and b.txt.
        tap("b.txt");
        tap("c.txt");
        tap("c.txt");
        assertNull(picked);
        assertTrue(dialog.isShowing());
        ok.performClick();
        assertEquals(new HashSet<>(Arrays.asList(new File(root, "a.txt"), new File(root, "b.txt"))),
                new HashSet<>(Arrays.asList(many)));
        assertFalse(dialog.isShowing());
        // In create mode the neutral button reads "Create folder" with nothing selected and "OK"
        // with a selection, and pressing it with a selection returns the files without opening
        // another dialog.
        open(true, SelectionType.FILE).setMultiSelect(true);
        press("a.txt");
        assertEquals("OK", button(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press("a.txt");
        assertEquals("Create folder", button(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press("b.txt");
        button(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertArrayEquals(new File[]{new File(root, "b.txt")}, many);
    }

    @Test
    public void filtersTakeEffectAtNextListing() throws IOException {
        make("d/e/", "d/f.txt", "g.txt", "h.PNG");
        FilePickerDialog p = open(false, SelectionType.FILE);
        p.setShowFiles(false);
        // Hiding files does not change the listing already shown; it takes effect at the next
        // listing, inside d/.
        assertEquals(Arrays.asList("../", "d/", "g.txt", "h.PNG"), rows());
        tap("d/");
        assertEquals(Arrays.asList("../", "e/"), rows());
        p.setShowFiles(true).setShowDirectories(false).setFileExtension(".png");
        tap("../");
        // The ".png" filter matches "h.PNG" regardless of case, and directories are hidden except
        // for the parent row.
        assertEquals(Arrays.asList("../", "h.PNG"), rows());
    }

    @Test
    public void newFolderMadeInShownDirectoryAndEmptyNameRefused() throws IOException {
        make("d/");
        open(true, SelectionType.DIR);
        tap("d/");
        AlertDialog picker = dialog;
        button(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog f = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(picker, f);
        // With an empty name the positive button leaves the folder dialog open and nothing is
        // created.
        f.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(f.isShowing());
        assertEquals(0, new File(root, "d").list().length);
        ((EditText) f.findViewById(DrawerIds.folderName)).setText("new");
        f.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(f.isShowing());
        assertTrue(new File(root, "d/new").isDirectory());
        // The folder is created in the directory being shown, and the picker lists it afterwards.
        assertEquals(Arrays.asList("../", "new/"), rows());
    }
}
