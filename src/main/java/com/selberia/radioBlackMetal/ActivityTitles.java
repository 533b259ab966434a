package com.selberia.radioBlackMetal;

import android.content.Context;

// =================================================================================================
public final class ActivityTitles {

    // =====================================================================================
    /**
     * The title of the screen at this index of activity_000_classes, from its
     * "<class>_activity_title" string; the app's name when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classes.length)) {
            int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title",
                                                               "string", context.getPackageName());
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
