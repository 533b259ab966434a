package com.selberia.radioBlackMetal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

// =================================================================================================
public final class ThemeUtils {

    // =====================================================================================
    /**
     * The style that a theme attribute points at, or 0 when it points at none.
     */
    public static int resolveStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // =====================================================================================
    /**
     * The style's primary and secondary text colors; 0 where it has none.
     */
    public static int[] getStyleColors(Context context, int styleId) {
        TypedArray a = context.obtainStyledAttributes(styleId, new int[] {
                android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int[] colors = {a.getColor(0, 0), a.getColor(1, 0)};
        a.recycle();
        return colors;
    }

    // =====================================================================================
    public static int getIconColor(int[] styleColors) {
        return styleColors[0];
    }

    // =====================================================================================
    /**
     * The secondary text color, or the icon color when the style has none.
     */
    public static int getDerivedColor(int[] styleColors, int iconColor) {
        return (styleColors[1] != 0) ? styleColors[1] : iconColor;
    }
}
