package app.ui.util;

import app.ui.R;

/**
 * Strings of the file picker, as aapt numbers them in R.
 */
public final class StringIds {
    public static final int cancel = R.string.cancel;
    public static final int createFolder = R.string.createFolder;
    public static final int ok = R.string.ok;
    public static final int selectDirectory = R.string.selectDirectory;
    public static final int cannotReadDirectory = R.string.cannotReadDirectory;
}
