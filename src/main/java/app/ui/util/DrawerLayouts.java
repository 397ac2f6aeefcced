/*
 * Republishes the library's layout ids from R as public constants; four of the field names differ
 * from the layout names they point to.
 */
package app.ui.util;

import app.ui.R;

/**
 * Layouts of the library, as aapt numbers them in R.
 */
public final class DrawerLayouts {
    public static final int activity_drawer = R.layout.activity_drawer;
    public static final int fragment_placeholder = R.layout.fragment_placeholder;
    public static final int menuItem = R.layout.menu_item;
    public static final int headerItem = R.layout.header_item;
    public static final int newFolderDialog = R.layout.new_folder_dialog;
    public static final int messageDialog = R.layout.message_dialog;
}
