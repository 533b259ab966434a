/*
 * Draws the three scrim inset layouts into bitmaps to check that their foreground covers the inset
 * bands and leaves the inside clear. It also checks that ScrollingTextView still reports focus
 * after losing both view and window focus.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        View[] layouts = {new ScrimInsetsFrameLayout(context, scrimAttributes()),
                          new ScrimInsetsLinearLayout(context, scrimAttributes()),
                          new ScrimInsetsRelativeLayout(context, scrimAttributes())};
        for (View layout : layouts) {
            // The insets are left 5, top 10, right 5 and bottom 20.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 5, 20)).build());
            // On a 100 by 100 layout that gives bands at x 0 to 4 and 95 to 99, and at y 0 to 9
            // and 80 to 99.
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // One pixel in each band must be red from insetForeground, and the centre must be
            // fully transparent, 0.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.RED, bitmap.getPixel(2, 50));
            assertEquals(Color.RED, bitmap.getPixel(97, 50));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewKeepsReportingFocusAfterLosingIt() {
        ScrollingTextView view = new ScrollingTextView(context);
        view.setFocusable(true);
        view.requestFocus();
        view.clearFocus();
        // Losing window focus as well must not change what isFocused reports.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    private AttributeSet scrimAttributes() {
        // insetForeground is the drawable painted over the insets, here opaque red.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }
}
