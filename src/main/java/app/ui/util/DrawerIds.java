/*
 * Republishes the library's view ids from R as public constants; ExampleRun uses them to find the
 * content frame and each drawer row's title.
 */
package app.ui.util;

import app.ui.R;

/**
 * View ids of the library's layouts, as aapt numbers them in R.
 */
public final class DrawerIds {
    /**
     * ExampleRun reads the fragment that is on screen from this container.
     */
    public static final int content_frame = R.id.content_frame;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int drawer_list = R.id.drawer_list;
    public static final int title = R.id.title;
    public static final int count = R.id.count;
    public static final int icon = R.id.icon;
    public static final int background = R.id.background;
    public static final int image = R.id.image;
    public static final int badgeLayout = R.id.badgeLayout;
    public static final int folderName = R.id.folderName;
    public static final int folderNameLayout = R.id.folderNameLayout;
    public static final int messageText = R.id.messageText;
}
