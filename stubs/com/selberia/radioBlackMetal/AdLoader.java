package com.selberia.radioBlackMetal;

import android.app.Activity;
import android.widget.LinearLayout;

// =================================================================================================
/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad slot
 * empty.
 */
public final class AdLoader {

    // =====================================================================================
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    // =====================================================================================
    public static void reset() {
    }
}
