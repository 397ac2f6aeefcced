/*
 * Holds four attribute ids in a fixed array, plus named constants for reading positions 0 to 3 of
 * that array.
 */
package app.ui.util;

public final class AttrIds {

    public static final int[] ATTRS = new int[] {
            2130969039,
            2130969050,
            2130969137,
            2130969183
    };

    public static final int ATTR_INDEX_0 = 0;

    public static final int ATTR_INDEX_1 = 1;

    public static final int ATTR_INDEX_2 = 2;

    public static final int ATTR_INDEX_3 = 3;
}
