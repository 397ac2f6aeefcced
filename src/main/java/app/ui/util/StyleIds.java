/*
 * Holds a single int constant named attribute, for use as a resource id.
 */
package app.ui.util;

public final class StyleIds {

    public static final int attribute = 2130968757;
}
