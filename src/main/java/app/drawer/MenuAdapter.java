/*
 * Supplies the rows of a drawer menu list, with an optional caller-supplied header view placed in
 * front of the items. Three view types are used: 2 for that header view at position 0, 1 for items
 * whose isHeader is true, and 0 for ordinary items. While a header view is set, adapter positions
 * run one ahead of indexes into items, and getItemViewType and onBindViewHolder subtract that
 * offset. MenuViewHolder applies the MenuItemStyle once, when the row is created, and each bind
 * then updates selection, text, icon and count from the item. Ordinary rows share one click and
 * one long-click listener, which read the row's item index from the view tag and pass it on to the
 * OnItemClickListener.
 */
package app.drawer;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.TrackedViewHolder;
import app.dialog.TrackingAdapter;
import app.ui.util.DrawerIds;
import app.ui.util.DrawerLayouts;
import app.ui.util.StyleIds;

import java.lang.ref.WeakReference;
import java.util.List;

public class MenuAdapter extends TrackingAdapter<TrackedViewHolder>
{
    /**
     * The position passed to both methods is the index into items, without the header offset,
     * because it is read from the tag set in onBindViewHolder.
     */
    interface OnItemClickListener
    {
        void onItemClick(final View view, final int position);

        /**
         * The returned value becomes the long-click result, so returning true consumes the long
         * press.
         */
        boolean onItemLongClick(final View view, final int position);
    }

    /**
     * Looks up the row's child views and applies the style once, in the constructor; only
     * selection changes are styled after that.
     */
    static class MenuViewHolder extends TrackedViewHolder
    {
        private final ImageView              icon;
        private final TextView               title,
                                             count;
        private final View                   background;
        private final ImageView              image;
        private final RelativeLayout         badgeLayout;
        private final MenuItemStyle          style;
        private final int                    defaultTextColor;
        /**
         * The row's background as bound, restored on deselection when the style has no background
         * color. Kept as a constant state, since setBackgroundColor may change a color drawable.
         */
        private final Drawable.ConstantState normalBackground;
        
        /**
         * isHeader picks which views exist: badgeLayout is set only for headers and image only for
         * items, so callers must branch on the row type before using them. The sentinel
         * 0x80000000, the default of every MenuItemStyle color, means unset, and each unset color
         * leaves the inflated default in place.
         */
        MenuViewHolder(
                final View view,
                final Typeface font,
                final MenuItemStyle style,
                final boolean isHeader,
                final int defaultTextColor)
        {
            super(view);
             
            this.style = style;
            this.defaultTextColor = defaultTextColor;
            // Views shared by items and headers
            title = view.findViewById(DrawerIds.title);
            count = view.findViewById(DrawerIds.count);
            icon = view.findViewById(DrawerIds.icon);
            background = view.findViewById(DrawerIds.background);
            title.setTypeface(font);
            count.setTypeface(font);
            // A style whose normal alpha was never set returns 0, so the title is drawn fully
            // transparent.
            title.setAlpha(style.getNormalAlpha());
            if(!isHeader)
            {
                badgeLayout = null;
                image = view.findViewById(DrawerIds.image);
                // Colors
                if(style.getTextColor() != 0x80000000)
                {
                    title.setTextColor(style.getTextColor());
                    count.setTextColor(style.getTextColor());
                }
            }
            else
            {
                // Header
                image = null;
                // Sets the divider
                if(style.getDividerColor() != 0x80000000)
                    background.setBackgroundColor(style.getDividerColor());
                else if(style.getAccentColor() != 0x80000000)
                    background.setBackgroundColor(style.getAccentColor());
                else if(style.getTextColor() != 0x80000000)
                    background.setBackgroundColor(style.getTextColor());
                // Colors
                if(style.getAccentColor() != 0x80000000)
                {
                    count.setTextColor(style.getAccentColor());
                    title.setTextColor(style.getAccentColor());
                }
                else if(style.getTextColor() != 0x80000000)
                {
                    title.setTextColor(style.getTextColor());
                    count.setTextColor(style.getTextColor());
                }
                // Header rows always wrap their content, whatever height the inflated layout gives
                // them.
                final ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                badgeLayout = view.findViewById(DrawerIds.badgeLayout);
            }
            // Backgrounds
            if(style.getBackgroundColor() != 0x80000000)
                view.setBackgroundColor(style.getBackgroundColor());
            // The drawable is applied after the color, so when both are set the drawable replaces
            // the color.
            if(style.getBackgroundDrawable() != null)
                view.setBackgroundDrawable(style.getBackgroundDrawable());
            // Read after both background steps, so this is whatever background the row shows
            // before any selection.
            normalBackground = view.getBackground() == null ? null : view.getBackground().getConstantState();
        }

        @Override
        protected final void release()
        {
        }
        
        /**
         * Acts only when the selected state actually changes: selecting an already selected row,
         * or deselecting an unselected one, changes nothing. A newly selected row takes the
         * selected text color, or the theme color when that is unset, plus the selected background
         * if one is set and the selected alpha. Deselecting restores the normal text color, alpha
         * and background.
         */
        void applySelection(final boolean select)
        {
            final boolean prev = itemView.isSelected();
            itemView.setSelected(select);
            if(itemView.isSelected() && !prev)
            {
                // Selected text
                title.setTextColor(style.getSelectedTextColor() == 0x80000000 ? defaultTextColor : style.getSelectedTextColor());
                // Selected background
                if(style.getSelectedBackground() != 0x80000000)
                    itemView.setBackgroundColor(style.getSelectedBackground());
                // Selected alpha
                title.setAlpha(style.getSelectedAlpha());
            }
            else if(!itemView.isSelected() && prev)
            {
                if(style.getTextColor() != 0x80000000)
                    title.setTextColor(style.getTextColor());
                else
                    title.setTextColor(defaultTextColor);
                // The background is restored only if selection replaced it; the style's background
                // color is preferred, otherwise a fresh drawable is built from the saved state.
                if(style.getSelectedBackground() != 0x80000000)
                {
                    if(style.getBackgroundColor() != 0x80000000)
                        itemView.setBackgroundColor(style.getBackgroundColor());
                    else
                        itemView.setBackground(normalBackground == null ? null : normalBackground.newDrawable());
                }
                title.setAlpha(style.getNormalAlpha());
            }
        }
    }
    
    static class HeaderViewHolder extends TrackedViewHolder 
    {
        HeaderViewHolder(final View view)
        {
            super(view);
        }

        @Override
        protected final void release()
        {
        }
    }
     
    /**
     * Held weakly, so the adapter does not keep the header view alive; onCreateViewHolder reads it
     * through get().
     */
    private WeakReference<View> header;
    private List<DrawerItem> items;
    private MenuItemStyle style;
    private LayoutInflater inflater;
    private Typeface typeface;
    private int themeColor;
    private OnItemClickListener listener;

    /**
     * The tag holds an Integer item index, which onBindViewHolder sets on ordinary rows only.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            if(listener != null)
                listener.onItemClick(view, (int)view.getTag());
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(final View view)
        {
            return listener != null && listener.onItemLongClick(view, (int)view.getTag());
        }
    };
    
    /**
     * The theme attribute's resolved data is kept as the text color used for selected rows when
     * the style has no selected text color.
     */
    MenuAdapter(final DrawerActivity activity, final List<DrawerItem> items, final MenuItemStyle style)
    {
        this.items = items;
        this.style = style;
        typeface = activity.getTypeface();
        inflater = LayoutInflater.from(activity);
        final TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(StyleIds.attribute, value, true);
        themeColor = value.data;
    }
    
    /**
     * Clears the very list passed to the constructor, so the caller's list is emptied too, and
     * drops every other reference.
     */
    @Override
    protected void releaseResources()
    {
        if(items != null)
            items.clear();
        items = null;
        inflater = null;
        style = null;
        header = null;
        typeface = null;
        clickListener = null;
        longClickListener = null;
        listener = null;
    }

    /**
     * Example with a header view set: adapter position 3 is item index 2, and position 0 returns
     * early as the header.
     */
    @Override
    public void onBindViewHolder(final TrackedViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        if(holder.getItemViewType() == 2)
            return; //Header
        if(header != null)
            position--; // update offset
        
        final MenuViewHolder myHolder = (MenuViewHolder)holder;
        final DrawerItem item = getItem(position);
        final View view = holder.itemView;
        // Update selection
        if(view.isSelected() || !item.isHeader())
            myHolder.applySelection(item.isSelected());
        // Item click handlers
        if(holder.getItemViewType() == 0)
        {
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            view.setTag(position);
            // Handle secondary icon
            myHolder.image.setImageDrawable(item.getSecondaryIcon());
        }
        // Handle text
        if(item.getTitle() != null && !item.getTitle().equals(""))
        {
            if(item.isHeader())
                myHolder.badgeLayout.setVisibility(View.VISIBLE);
            else
                myHolder.title.setVisibility(View.VISIBLE);
            myHolder.title.setText(item.getTitle());
        }
        else if(item.isHeader())
            myHolder.badgeLayout.setVisibility(View.GONE);
        else
            myHolder.title.setVisibility(View.GONE);
        // Handle icon
        if(item.getIcon() == null && myHolder.icon.getDrawable() != null)
        {
            myHolder.icon.setImageDrawable(null);
            myHolder.icon.setVisibility(View.GONE);
        }
        else if(item.getIcon() != null)
        {
            myHolder.icon.setImageDrawable(item.getIcon());
            myHolder.icon.setVisibility(View.VISIBLE);
        }
        // Handle notification count
        if(item.getNotificationCount() == 0 && myHolder.count.getVisibility() != View.GONE)
            myHolder.count.setVisibility(View.GONE);
        else if(item.getNotificationCount() != 0)
        {
            myHolder.count.setText(String.valueOf(item.getNotificationCount()));
            myHolder.count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example with a header view set: position 0 gives 2, and position 1 gives 1 or 0 depending on
     * items[0].isHeader().
     */
    @Override
    public int getItemViewType(final int position)
    {
        if(position == 0 && header != null)
            return 2; // Header
        return getItem(header != null ? position - 1 : position).isHeader() ? 1 : 0;
    }
    
    /**
     * Matches by identity, or by an equal non-null title, so the first item with a duplicate title
     * wins. The result is an index into items, not an adapter position, and -1 means not found or
     * already released.
     */
    int indexOf(final DrawerItem item)
    {
        if(items == null)
            return -1;
        for(int i = 0; i < items.size(); i++)
        {
            final DrawerItem candidate = getItem(i);
            if(candidate == item || (candidate.getTitle() != null && candidate.getTitle().equals(item.getTitle())))
                return i;
        }
        return -1;
    }
    
    DrawerItem getItem(final int position)
    {
        return items.get(position);
    }

    /**
     * Type 1 inflates the section-header layout and any other type the item layout; the parent is
     * passed only for layout parameters, without attaching.
     */
    @Override
    public TrackedViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // Wraps the view given to setHeader instead of inflating one. The holder is never
        // recycled, so a new card view gets a new holder.
        if(viewType == 2)
        {
            final HeaderViewHolder holder = new HeaderViewHolder(header.get());
            holder.setIsRecyclable(false);
            return holder;
        }
        final boolean isHeader = viewType == 1;
        final int id = isHeader ? DrawerLayouts.headerItem : DrawerLayouts.menuItem;
        return new MenuViewHolder(inflater.inflate(id, parent, false), typeface, style, isHeader,
                themeColor);
    }

    /**
     * Clears the previous weak reference first. Setting null with a header present removes
     * position 0; setting a view where there was none inserts it, and replacing a view marks it
     * changed. Null with no header sends no notification.
     */
    public void setHeader(final View view)
    {
        if(header != null)
            header.clear();

        if(view == null)
        {
            final boolean has = header != null;
            header = null;
            if(has)
                notifyItemRemoved(0);
        }
        else
        {
            final boolean notHas = header == null;
            header = new WeakReference<>(view);
            if(notHas)
                notifyItemInserted(0);
            else
                notifyItemChanged(0);
        }
    }

    void setListener(final OnItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs the base class's destroy when the adapter is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }

    /**
     * Counts one extra row while a header view is set.
     */
    @Override
    public int getItemCount()
    {
        return items.size() + (header == null ? 0 : 1);
    }

    /**
     * Ids follow adapter positions, so a row's id changes whenever rows before it are added or
     * removed.
     */
    @Override
    public long getItemId(final int position)
    {
        return position;
    }
}
