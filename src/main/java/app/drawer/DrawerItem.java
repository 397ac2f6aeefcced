/*
 * Models one drawer entry: either a clickable item whose clicks go to an ItemListener, a fragment
 * item whose generated listener hands the provider's fragment to the activity as pending, or a
 * header row that cannot be selected. The selected, divider, enabled and notification fields are
 * set by callers and read by the activity and the adapter.
 */
package app.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class DrawerItem {
    private String title;
    private Drawable icon;
    private Drawable secondaryIcon;
    private boolean header;
    private boolean divider;
    private boolean selected = false;
    private boolean enabled;
    private int notificationCount = 0;
    /**
     * Fixed by the constructor: true only for items built with a FragmentProvider.
     */
    private final boolean hasFragment;

    private ItemListener listener;
    private FragmentProvider fragmentProvider;

    /**
     * Creates an item to use with a {@link DrawerActivity}.
     *
     * @param context        The context.
     * @param titleResId     The title resource identifier.
     * @param secondaryIcon  The secondary icon.
     * @param listener       The item listener, see {@link ItemListener}
     */
    DrawerItem(Context context, int titleResId, Drawable secondaryIcon, ItemListener listener) {
        this(context.getString(titleResId), secondaryIcon, listener);
    }

    /**
     * Builds a plain listener item; clicks are handled entirely by the given listener.
     */
    DrawerItem(String title, Drawable secondaryIcon, ItemListener listener) {
        this.title = title;
        this.secondaryIcon = secondaryIcon;
        this.listener = listener;
        this.hasFragment = false;
    }

    DrawerItem(Context context, int titleResId, Drawable secondaryIcon, FragmentProvider fragmentProvider) {
        this(context.getString(titleResId), secondaryIcon, fragmentProvider);
    }

    /**
     * The generated listener asks the provider for a fragment with the click arguments, stores it
     * as pending in the activity and reports the click as handled.
     */
    DrawerItem(String title, Drawable secondaryIcon, FragmentProvider fragmentProvider) {
        this.title = title;
        this.secondaryIcon = secondaryIcon;
        this.fragmentProvider = fragmentProvider;
        this.listener = new ItemListener() {
            @Override
            public boolean onItemClick(DrawerItem item, DrawerActivity activity, Bundle arguments) {
                activity.setPendingFragment(DrawerItem.this.fragmentProvider.createFragment(arguments));
                return true;
            }

            @Override
            public boolean onItemLongClick(DrawerItem item, DrawerActivity activity) {
                return false;
            }

        };
        this.hasFragment = true;
    }

    /**
     * Header row with a title; headers have no listener and cannot be selected.
     */
    DrawerItem(String title) {
        this.title = title;
        this.header = true;
        this.hasFragment = false;
    }

    /**
     * Header row with a null title.
     */
    DrawerItem() {
        header = true;
        this.hasFragment = false;
    }

    /**
     * Drops drawables and callbacks; a fragment item's listener is removed too, so getListener
     * returns null afterwards.
     */
    void clear() {
        secondaryIcon = null;
        icon = null;
        listener = null;
        fragmentProvider = null;
    }

    public ItemListener getListener() { return listener; }

    public Drawable getIcon() { return this.icon; }

    public Drawable getSecondaryIcon() {
        return this.secondaryIcon;
    }

    public int getNotificationCount() {
        return this.notificationCount;
    }

    /**
     * Get the item title.
     *
     * @return The item title.
     */
    public String getTitle() {
        return this.title;
    }

    public boolean hasFragment() { return hasFragment; }

    public boolean isHeader() {
        return this.header;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public DrawerItem setIcon(Drawable drawable) {
        this.icon = drawable;
        return this;
    }

    public void setDivider(boolean value) {
        this.divider = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    /**
     * Sets whether the item is selected or not.
     *
     * @param selected true if selected.
     */
    public void setSelected(boolean selected) {
        // Headers are rejected so a header can never show as selected.
        if (isHeader()) throw new IllegalStateException("A header view cannot be selected");
        this.selected = selected;
    }

    public boolean isDivider() {
        return divider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "DrawerItem{" +
                "title='" + title + '\'' +
                ", header=" + header +
                ", selected=" + selected +
                ", notificationCount=" + notificationCount +
                ", hasFragment=" + hasFragment +
                '}';
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases references once the item is garbage collected.
        this.clear();
        super.finalize();
    }

    public interface ItemListener {
        boolean onItemClick(DrawerItem item, DrawerActivity activity, Bundle arguments);
        boolean onItemLongClick(DrawerItem item, DrawerActivity activity);
    }

    /**
     * Creates the fragment for a fragment item, receiving the arguments of the selection.
     */
    public interface FragmentProvider {
        Fragment createFragment(Bundle arguments);
    }

}
