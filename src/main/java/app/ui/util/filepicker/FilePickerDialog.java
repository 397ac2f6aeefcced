/*
 * Shows a directory browser as an AlertDialog around a ListView. listDirectory fills the list for
 * currentDirectory: "../" comes first unless the directory is a root, then the sorted directories
 * with a trailing slash, then the sorted files. Tapping a directory row opens it. Tapping a file
 * either toggles it in selectedFiles, once any selection exists, or reports it to the listener and
 * closes the dialog. In multi-select mode a long press toggles files. The neutral button, wired
 * only in show2, then delivers the set, or opens a new-folder prompt when nothing is selected and
 * folder creation is allowed. The constructor already lists the start directory, so the filter
 * setters take effect only at the next listing.
 */
package app.ui.util.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.util.DrawerIds;
import app.ui.util.DrawerLayouts;
import app.ui.util.StringIds;

import com.velvanix.materialedittext.MaterialEditText;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class FilePickerDialog {

    private final Context context;
    /**
     * Static, so every picker in the process shares it. It is updated after each tap on a
     * directory row and read as the start directory when rememberLastDirectory is set.
     */
    private static File lastDirectory;
    /**
     * Row names are resolved against this directory. Only listDirectory changes it, and only for a
     * readable directory.
     */
    private File currentDirectory = Environment.getExternalStorageDirectory();
    private boolean rememberLastDirectory = true;
    private boolean showFiles = true;
    private boolean showDirectories = true;
    private boolean multiSelect = false;
    private boolean allowCreateDirectory = false;
    /**
     * -1 means no explicit theme. Both dialog builders check for it, and it is also passed as the
     * style to obtainStyledAttributes.
     */
    private int themeResId = -1;
    private String fileExtension = null;
    /**
     * Holds the resolved File objects. Button text, visibility and row highlighting all depend on
     * whether it is empty.
     */
    private Set<File> selectedFiles = new HashSet<>();
    private ListView listView;
    private AlertDialog dialog;
    private OnFileSelectedListener listener;
    private int normalTextColor;
    private int selectedTextColor;

    /**
     * Delegates with theme -1, so the dialog uses the context's default theme.
     */
    public FilePickerDialog(Activity context, boolean allowCreateDirectory, FilePickerDialog.SelectionType type) {
        this(context, allowCreateDirectory, type, -1);
    }

    public FilePickerDialog(final Context context, boolean allowCreateDirectory, final FilePickerDialog.SelectionType type, int themeResId) {
        this.themeResId = themeResId;
        this.context = context;
        this.allowCreateDirectory = allowCreateDirectory;
        int[] attrs = new int[]{
                android.R.attr.textColor,
                android.R.attr.textColorHighlight
        };
        // The colors are read in the order of attrs, so index 0 is textColor and index 1 is
        // textColorHighlight. Each falls back to black when the style lacks it.
        TypedArray array = context.obtainStyledAttributes(themeResId, attrs);
        normalTextColor = array.getColor(0, Color.BLACK);
        selectedTextColor = array.getColor(1, Color.BLACK);
        array.recycle();
        // -1 picks the single-argument builder. Any other value is used as the dialog's theme.
        AlertDialog.Builder dialogBuilder = themeResId == -1 ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeResId);
        dialog = dialogBuilder.create();
        listView = new ListView(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) listView.getItemAtPosition(which);
                File chosenFile = resolveFile(fileChosen);
                // Once something is selected, a tap on a file toggles it instead of opening it.
                // Example: with one file selected, tapping it again removes it, the set becomes
                // empty and the neutral button reverts.
                if (selectedFiles.size() != 0 && chosenFile.isFile()) {
                    if(chosenFile.isFile()){
                        if(selectedFiles.contains(chosenFile)) {
                            selectedFiles.remove(chosenFile);
                            view.setSelected(false);
                            listView.setItemChecked(which, false);
                        } else {
                            selectedFiles.add(chosenFile);
                            view.setSelected(true);
                            listView.setItemChecked(which, true);
                        }

                        // Same button rule as after a long press. Any selection shows "ok".
                        // Otherwise the button reads "create folder" when allowed; that branch
                        // changes only the text and leaves visibility as it was. Otherwise the
                        // button is hidden.
                        if (selectedFiles.size() != 0) {
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(StringIds.ok);
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                        } else if (allowCreateDirectory) {
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(StringIds.createFolder);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (chosenFile.isDirectory()) {
                    listDirectory(chosenFile);
                    // currentDirectory changes only when the listing succeeded.
                    lastDirectory = currentDirectory;
                } else {
                    // A plain tap on a file with nothing selected. The file is reported only for
                    // FILE or BOTH, but the dialog closes for every type, including DIR.
                    if (listener != null && (type == SelectionType.BOTH || type == SelectionType.FILE)) {
                        listener.onFileSelected(chosenFile, type);
                    }
                    dialog.dismiss();
                }

                // Recolors the tapped row to match its selected state, whichever branch ran.
                updateItemColor(view);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unhandled when multi-select is off.
                if (!multiSelect) return false;
                String fileChosen = (String) listView.getItemAtPosition(position);
                File chosenFile = resolveFile(fileChosen);
                // Only files toggle. A long press on a directory changes nothing, but the button
                // state below is still refreshed.
                if (chosenFile.isFile()) {
                    view.setSelected(!view.isSelected());
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                    if (selectedFiles.contains(chosenFile)) {
                        selectedFiles.remove(chosenFile);
                    } else {
                        selectedFiles.add(chosenFile);
                    }
                }

                if (selectedFiles.size() != 0) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(StringIds.ok);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                } else if (allowCreateDirectory) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(StringIds.createFolder);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                }

                updateItemColor(view);

                return true;
            }
        });

        dialog.setContentView(listView);
        dialog.setView(listView);

        // Makes the dialog window fill the screen in both directions.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // A null listener still creates the button. show2 later sets a click listener on the
        // button view itself, which takes over the click, so the dialog is not dismissed
        // automatically and the handler chooses what happens.
        if (allowCreateDirectory)
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(StringIds.createFolder), (DialogInterface.OnClickListener) null);
        else
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(StringIds.ok), (DialogInterface.OnClickListener) null);

        // Only DIR and BOTH get a positive button. It reports the directory currently listed, not
        // a tapped row.
        if (type == SelectionType.DIR || type == SelectionType.BOTH)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(StringIds.selectDirectory), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onFileSelected(currentDirectory, type);
                    dialog.dismiss();
                }
            });

        File startDir;

        // rememberLastDirectory is always true at this point, because no setter can have run yet.
        // So a stored lastDirectory that still exists is always preferred.
        if (rememberLastDirectory && lastDirectory != null && lastDirectory.exists()) {
            startDir = lastDirectory;
        } else {
            startDir = Environment.getExternalStorageDirectory();
        }

        listDirectory(startDir);
    }

    /**
     * "../" maps to the parent, which is null for a root; the root never shows that row. Any other
     * name is joined to currentDirectory, and File drops the trailing slash. Example: /sdcard with
     * "Music/" gives /sdcard/Music.
     */
    private File resolveFile(String fileChosen) {
        File chosenFile;
        if (fileChosen.equals("../")) {
            chosenFile = currentDirectory.getParentFile();
        } else {
            chosenFile = new File(currentDirectory, fileChosen);
        }
        return chosenFile;
    }

    private void listDirectory(final File directory) {
        // Kept so that a failed listing below can restore the directory that was shown before.
        File previousDir = currentDirectory;
        try {
            // For a missing or unreadable directory, a toast is shown and both the directory and
            // the list stay as they were.
            if (directory != null && directory.exists() && directory.canRead()) {
                currentDirectory = directory;
            } else {
                Toast.makeText(context, StringIds.cannotReadDirectory, Toast.LENGTH_LONG).show();
                return;
            }
            File[] dirs;
            File[] files;

            if (showDirectories) {
                // listFiles returns null when the directory cannot be read. The null check further
                // down handles that.
                dirs = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return (file.isDirectory() && file.canRead());
                    }
                });
            } else {
                dirs = new File[]{};
            }

            if (showFiles) {
                files = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // The extension is compared against the lower-cased name, so ".pdf"
                        // matches "Report.PDF". It is a plain suffix test, so "pdf" also matches
                        // "xpdf".
                        return !file.isDirectory() && file.canRead() && (fileExtension == null || file.getName().toLowerCase().endsWith(fileExtension));
                    }
                });
            } else {
                files = new File[]{};
            }

            // Either listing failing undoes the directory change made above, so the title and rows
            // never disagree about where the picker is.
            if (dirs == null || files == null) {
                Toast.makeText(context, StringIds.cannotReadDirectory, Toast.LENGTH_LONG).show();
                currentDirectory = previousDir;
                return;
            }

            int x = 0;
            String[] listings;

            // The array size counts the "../" row only when there is a parent. Example: 2
            // directories and 3 files below a non-root directory give 6 slots: "../" at 0,
            // directories at 1 to 2, files at 3 to 5.
            if (directory.getParentFile() == null) {
                listings = new String[dirs.length + files.length];
            } else {
                listings = new String[dirs.length + files.length + 1];
                listings[x++] = "../";
            }

            // Both sorts compare lower-cased names, so "alpha" comes before "Beta".
            Arrays.sort(dirs, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            });

            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            });

            for (File dir : dirs) {
                listings[x++] = dir.getName() + "/";
            }

            for (File file : files) {
                listings[x++] = file.getName();
            }

            dialog.setTitle(currentDirectory.getPath());

            // Rows are recycled, so each rebuilt row is marked by whether its file is in
            // selectedFiles.
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, listings) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    convertView = super.getView(position, convertView, parent);
                    ((TextView) convertView).setSingleLine(true);
                    // Looks the row's name up again and resolves it against currentDirectory, so
                    // that selection is matched by full path.
                    String fileName = (String) listView.getItemAtPosition(position);
                    File file = resolveFile(fileName);
                    if(selectedFiles.contains(file)) {
                        convertView.setSelected(true);
                        listView.setItemChecked(position, true);
                    } else convertView.setSelected(false);
                    updateItemColor(convertView);
                    return convertView;
                }
            });


        } catch (Exception e) {
            //protect from edge cases so the FilePicker doesn't crash
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // Multiple choice lets several rows stay checked at once.
        listView.setChoiceMode(multiSelect ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
        // Turning multi-select off empties the selection, so a later file tap opens the file again
        // instead of toggling it.
        if(!multiSelect) selectedFiles.clear();
    }

    /**
     * Casts to TextView, which holds because the rows come from simple_list_item_activated_1.
     */
    private void updateItemColor(View view) {
        if (view.isSelected()) {
            ((TextView) view).setTextColor(selectedTextColor);
        } else ((TextView) view).setTextColor(normalTextColor);
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public FilePickerDialog setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * onFilesSelected receives the neutral button's selection. onFileSelected receives a single
     * tapped file, or currentDirectory from the positive button.
     */
    public interface OnFileSelectedListener {

        void onFilesSelected(File... files);

        void onFileSelected(File file, SelectionType type);
    }

    /**
     * Unlike the other setters, this one lists again right away. Passing false always returns to
     * external storage.
     */
    public FilePickerDialog setUseLastDirectory(boolean rememberLastDirectory) {
        this.rememberLastDirectory = rememberLastDirectory;
        File startDir;
        if (rememberLastDirectory && lastDirectory != null && lastDirectory.exists()) {
            startDir = lastDirectory;
        } else {
            startDir = Environment.getExternalStorageDirectory();
        }
        listDirectory(startDir);
        return this;
    }

    public FilePickerDialog setShowDirectories(boolean showDirectories) {
        this.showDirectories = showDirectories;
        return this;
    }

    public FilePickerDialog setShowFiles(boolean showFiles) {
        this.showFiles = showFiles;
        return this;
    }

    /**
     * Only files whose lower-cased name ends with fileExtension are listed; null lists every file.
     * Takes effect at the next listing only; the constructor has already listed.
     */
    public FilePickerDialog setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
        return this;
    }

    /**
     * Start the AlertDialog
     */
    public FilePickerDialog show2() {
        // Buttons are reached only after show(), because getButton gives null before the dialog is
        // built.
        dialog.show();
        // Without folder creation, the neutral button stays hidden until the first selection makes
        // it visible as "ok".
        if (!allowCreateDirectory) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While files are selected the button reads "ok" and delivers them, otherwise
                // allowCreateDirectory picks the action.
                if (allowCreateDirectory && selectedFiles.isEmpty()) {
                    final View newFolderDialog = LayoutInflater.from(context).inflate(DrawerLayouts.newFolderDialog, null, false);
                    final EditText newFolderText = newFolderDialog.findViewById(DrawerIds.folderName);
                    final MaterialEditText editText = newFolderDialog.findViewById(DrawerIds.folderNameLayout);
                    AlertDialog.Builder dialogBuilder;
                    if (themeResId == -1)
                        dialogBuilder = new AlertDialog.Builder(context);
                    else
                        dialogBuilder = new AlertDialog.Builder(context, themeResId);
                    dialogBuilder.setTitle(StringIds.createFolder);
                    dialogBuilder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialogBuilder.setView(newFolderDialog);
                    final AlertDialog alert = dialogBuilder.create();
                    // The null listener plus the view listener set after show() keep the prompt
                    // open when the name is rejected.
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(StringIds.ok), (DialogInterface.OnClickListener) null);
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A folder is made only when the field's indicator state is CORRECT.
                            // Otherwise the click does nothing and the prompt stays open. The
                            // result of mkdirs is ignored, and the relisting shows the new folder
                            // if it was created.
                            if (editText.getIndicatorState() == MaterialEditText.IndicatorState.CORRECT) {
                                File newDir = new File(currentDirectory, newFolderText.getText().toString());
                                newDir.mkdirs();
                                alert.cancel();
                                listDirectory(currentDirectory);
                            }
                        }
                    });
                } else {
                    if(listener != null) {
                        // When folder creation is off and nothing is selected, this branch still
                        // runs, and the listener gets an empty array.
                        listener.onFilesSelected(selectedFiles.toArray(new File[selectedFiles.size()]));
                    }
                    dialog.dismiss();
                }
            }
        });

        return this;
    }

    /**
     * FILE reports tapped files, DIR adds the select-directory button, and BOTH does both.
     */
    public enum SelectionType {
        FILE, DIR, BOTH
    }

}
