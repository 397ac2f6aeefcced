package app.ui.navigation;

import app.ui.R;

/**
 * Accessibility strings of the drawer toggle, as aapt numbers them in R.
 */
public final class DrawerStrings {
    public static final int drawer_open = R.string.drawer_open;
    public static final int drawer_close = R.string.drawer_close;
}
