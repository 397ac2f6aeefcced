/*
 * Collects drawer items through chained add calls, resolving string resources through a context
 * held by a soft reference, and hands back a copy of the list from build. build releases the
 * internal list and context, so one builder serves a single build; the create methods make items
 * without adding them.
 */
package app.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.StringRes;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class DrawerItemBuilder {
    private List<DrawerItem> items = new ArrayList<>();
    /**
     * Soft reference, so the builder does not keep the context alive; it is read again on each
     * resource lookup.
     */
    private SoftReference<Context> contextRef;

    public DrawerItemBuilder(Context context) {
        this.contextRef = new SoftReference<>(context);
    }

    /**
     * Empties and nulls the list and context reference; after this the add methods can no longer
     * be used.
     */
    private void release() {
        if (items != null)
            items.clear();
        if (contextRef != null)
            contextRef.clear();
        items = null;
        contextRef = null;
    }

    /**
     * Runs the consumer on the most recently added item; at least one item must have been added,
     * as an empty list gives index -1.
     */
    public DrawerItemBuilder applyToLast(ItemConsumer itemConsumer) {
        itemConsumer.accept(items.get(items.size() - 1));
        return this;
    }

    public DrawerItem createItem(@StringRes int titleRes, Drawable secondaryIcon, DrawerItem.ItemListener listener){
        return new DrawerItem(contextRef.get(), titleRes, secondaryIcon, listener);
    }

    public DrawerItem createFragmentItem(@StringRes int titleRes, Drawable secondaryIcon,
                                         DrawerItem.FragmentProvider fragmentProvider) {
        return new DrawerItem(contextRef.get(), titleRes, secondaryIcon, fragmentProvider);
    }

    /**
     * Produces a header item, which cannot be selected.
     */
    public DrawerItem createHeader(String title) {
        return new DrawerItem(title);
    }

    public DrawerItem createTitledItem(String title, Drawable secondaryIcon,
                                       DrawerItem.ItemListener itemListener) {
        return new DrawerItem(title, secondaryIcon, itemListener);
    }

    public DrawerItemBuilder addHeader(@StringRes int titleRes) {
        // The title resource is resolved once, at the time the header is added.
        items.add(createHeader(contextRef.get().getString(titleRes)));
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    public DrawerItemBuilder addItem(@StringRes int titleRes,
                                     Drawable secondaryIcon,
                                     DrawerItem.ItemListener itemListener) {
        items.add(createItem(titleRes, secondaryIcon, itemListener));
        return this;
    }

    public DrawerItemBuilder addFragmentItem(@StringRes int titleRes, Drawable secondaryIcon,
                                             DrawerItem.FragmentProvider fragmentProvider) {
        items.add(createFragmentItem(titleRes, secondaryIcon, fragmentProvider));
        return this;
    }

    public DrawerItemBuilder addTitledItem(String title,
                                           Drawable secondaryIcon,
                                           DrawerItem.ItemListener itemListener) {
        items.add(createTitledItem(title, secondaryIcon, itemListener));
        return this;
    }

    /**
     * Copies the list before release clears it, so the caller's list keeps every added item in
     * order.
     */
    public List<DrawerItem> build() {
        ArrayList<DrawerItem> result = new ArrayList<>(items);
        this.release();
        return result;
    }

    /**
     * Callback used by applyToLast to adjust an added item, for example to set its icon.
     */
    public interface ItemConsumer {
        void accept(DrawerItem drawerItem);
    }

}
