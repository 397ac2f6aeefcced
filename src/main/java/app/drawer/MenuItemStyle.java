/*
 * Holds the drawer row appearance that MenuAdapter reads: colors, backgrounds and the title alpha
 * for the normal and selected states. Every color starts as the sentinel 0x80000000, which the
 * adapter treats as unset, and the alphas start at 0. Setters return this so a style can be built
 * in one chained expression, and reset drops only the two drawable references.
 */
package app.drawer;

import android.graphics.drawable.Drawable;

public class MenuItemStyle
{
    private Drawable backgroundDrawable,
                     icon;
    /**
     * A color equal to 0x80000000 can't be chosen as a real color, because every reader treats
     * that value as unset.
     */
    private int titleColor = 0x80000000,
                textColor  = 0x80000000,
                selectedTextColor = 0x80000000,
                backgroundColor = 0x80000000,
                selectedBackground = 0x80000000,
                dividerColor = 0x80000000,
                accentColor = 0x80000000;
    /**
     * Both alphas default to 0, and MenuViewHolder applies them directly to the title, so they
     * need to be set for titles to be visible.
     */
    private float normalAlpha,
                  selectedAlpha;
    
    /**
     * Colors and alphas keep their values; only the drawables are released.
     */
    void reset()
    {
        backgroundDrawable = icon = null;
    }

    public float getNormalAlpha()
    {
        return normalAlpha;
    }

    public float getSelectedAlpha()
    {
        return selectedAlpha;
    }

    public int getAccentColor()
    {
        return accentColor;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public Drawable getBackgroundDrawable()
    {
        return backgroundDrawable;
    }

    /**
     * Drops the drawable references when the style is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        reset();
        super.finalize();
    }

    public int getTextColor()
    {
        return textColor;
    }

    public int getTitleColor()
    {
        return titleColor;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public int getSelectedBackground()
    {
        return selectedBackground;
    }
    
    public int getSelectedTextColor()
    {
        return selectedTextColor;
    }

    public int getDividerColor()
    {
        return dividerColor;
    }

    public MenuItemStyle setNormalAlpha(final float normalAlpha)
    {
        this.normalAlpha = normalAlpha;
        return this;
    }

    public MenuItemStyle setSelectedAlpha(final float selectedAlpha)
    {
        this.selectedAlpha = selectedAlpha;

        return this;
    }

    public MenuItemStyle setAccentColor(final int accentColor)
    {
        this.accentColor = accentColor;

        return this;
    }

    public MenuItemStyle setBackgroundColor(final int backgroundColor)
    {
        this.backgroundColor = backgroundColor;

        return this;
    }

    public MenuItemStyle setTextColor(final int textColor)
    {
        this.textColor = textColor;

        return this;
    }

    public MenuItemStyle setTitleColor(final int titleColor)
    {
        this.titleColor = titleColor;

        return this;
    }

    public MenuItemStyle setSelectedBackground(final int selectedBackground)
    {
        this.selectedBackground = selectedBackground;

        return this;
    }
    
    public MenuItemStyle setSelectedTextColor(final int selectedTextColor)
    {
        this.selectedTextColor = selectedTextColor;

        return this;
    }

    public MenuItemStyle setDividerColor(final int dividerColor)
    {
        this.dividerColor = dividerColor;

        return this;
    }

    public MenuItemStyle setBackgroundDrawable(final Drawable backgroundDrawable)
    {
        this.backgroundDrawable = backgroundDrawable;

        return this;
    }

    public MenuItemStyle setIcon(final Drawable icon)
    {
        this.icon = icon;

        return this;
    }
}
