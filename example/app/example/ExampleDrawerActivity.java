/*
 * Sets up a drawer screen by overriding the hooks of DrawerActivity: the colours and alphas of the
 * menu rows, the drawer's entries, the default entry and the back-stack settings. createItems
 * builds the entries with DrawerItemBuilder: two headers, two entries that show a TextFragment,
 * and two that open a dialog. It also saves the Home entry in a field for getDefaultItem, which
 * returns null until createItems has run. TextFragment keeps its text in its arguments bundle and
 * reads it back when it builds its view.
 */
package app.example;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.drawer.DrawerActivity;
import app.drawer.DrawerItem;
import app.drawer.DrawerItemBuilder;
import app.drawer.MenuItemStyle;
import app.ui.R;
import app.ui.util.filepicker.FilePickerDialog;
import app.ui.util.filepicker.MessageDialog;

import java.util.List;

/**
 * The caller the library expects: a header, two fragment items, an item that opens a MessageDialog
 * and one that opens a FilePickerDialog.
 */
public class ExampleDrawerActivity extends DrawerActivity {
    private DrawerItem home;

    @Override
    protected Configuration2 createConfiguration() {
        return Configuration2.create();
    }

    @Override
    public MenuItemStyle createDrawerConfig() {
        // Colours are ARGB ints with an 0xFF alpha byte, so they are fully opaque; selected rows
        // are drawn at alpha 1 and other rows at 0.87.
        return new MenuItemStyle()
                .setTextColor(0xFF212121)
                .setSelectedTextColor(0xFF1565C0)
                .setAccentColor(0xFF00897B)
                .setNormalAlpha(0.87f)
                .setSelectedAlpha(1f);
    }

    @Override
    public List<DrawerItem> createItems() {
        List<DrawerItem> items = new DrawerItemBuilder(this)
                .addHeader(R.string.example_browse)
                .addFragmentItem(R.string.example_home, null, arguments -> TextFragment.create("Welcome home"))
                .addFragmentItem(R.string.example_notes, null, arguments -> TextFragment.create("No notes yet"))
                .addHeader(R.string.example_tools)
                .addItem(R.string.example_about, null, new DrawerItem.ItemListener() {
                    @Override
                    public boolean onItemClick(DrawerItem item, DrawerActivity activity, Bundle arguments) {
                        new MessageDialog(activity, R.string.example_about, R.string.example_about_text).show();
                        return false;
                    }

                    @Override
                    public boolean onItemLongClick(DrawerItem item, DrawerActivity activity) {
                        return false;
                    }
                })
                .addItem(R.string.example_pick_folder, null, new DrawerItem.ItemListener() {
                    @Override
                    public boolean onItemClick(DrawerItem item, DrawerActivity activity, Bundle arguments) {
                        // Opens the file picker in directory selection mode.
                        new FilePickerDialog(activity, true, FilePickerDialog.SelectionType.DIR).show2();
                        return false;
                    }

                    @Override
                    public boolean onItemLongClick(DrawerItem item, DrawerActivity activity) {
                        return false;
                    }
                })
                .build();
        // Index 0 is the first header, so index 1 is the Home entry, the next one added; this
        // index must change if entries are put before it.
        home = items.get(1);
        return items;
    }

    @Override
    public DrawerItem getDefaultItem() {
        return home;
    }

    @Override
    public int getMaxBackStackSize() {
        // With the back stack enabled, at most 2 entries are kept on it.
        return 2;
    }

    @Override
    public boolean isBackStackEnabled() {
        return true;
    }

    /**
     * Nothing needs to happen when an entry is selected or deselected.
     */
    @Override
    public void onItemSelected(DrawerItem drawerItem, boolean select) {
    }

    /**
     * Shows one line of text.
     */
    public static class TextFragment extends Fragment {
        /**
         * Stores the text under the key "text", which onCreateView reads back.
         */
        static TextFragment create(String text) {
            TextFragment fragment = new TextFragment();
            Bundle arguments = new Bundle();
            arguments.putString("text", text);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(inflater.getContext());
            // requireArguments throws if the fragment was made without create, because then no
            // arguments were set.
            view.setText(requireArguments().getString("text"));
            return view;
        }
    }
}
