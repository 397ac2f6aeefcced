/*
 * Static helpers for tinting drawables, scaling by screen density, loading themed drawables,
 * finding a shown dialog fragment and reading theme attributes. None of them keeps any state. Each
 * one reads only from the Context, activity or drawable it is given.
 */
package app.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

import java.util.List;

public class ViewUtils {

    public static Drawable tintDrawable(Drawable icon, int color) {
        // mutate() gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource.
        final Drawable wrapIcon = icon.mutate();
        // With the same value as multiplier and addition, each channel that is full in color ends
        // up full and each empty channel ends up at zero. So 0xFF0000 turns every pixel pure red,
        // whatever its source color.
        LightingColorFilter filter = new LightingColorFilter(color, color);
        wrapIcon.setColorFilter(filter);
        return wrapIcon;
    }

    public static float scaleByDensity(float dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The default density is 160 dpi. On a 480 dpi screen the scale is 3.0, so 16 dp becomes
        // 48 px.
        float scale = displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp * scale;
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        // From Lollipop on, the theme is passed so the drawable can resolve theme attributes.
        // Older releases load the drawable without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(id, context.getTheme());
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Returns true at the first listed fragment that is a DialogFragment. A null list counts as none.
     */
    public static boolean hasNestedFragment(androidx.fragment.app.FragmentActivity activity) {
        // Only fragments in the activity's own support manager are checked, not child fragments
        // nested inside them.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof androidx.fragment.app.DialogFragment)
                    return true;
            }
        }
        return false;
    }

    public static int resolveThemeAttribute(Context context, int attr) {
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        // resolveRefs is true, so a chain of references is followed to its final value. The
        // boolean result is ignored. If the attribute is missing, the data of the fresh
        // TypedValue, which is 0, is returned.
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

}
