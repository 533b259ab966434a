/*
 * TextView that always reports itself as focused and ignores focus loss. Focus-dependent
 * behaviour, such as marquee scrolling, therefore keeps running even when another view or window
 * holds focus.
 */
package com.selberia.radioBlackMetal;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// =================================================================================================
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    // =====================================================================================
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // =====================================================================================
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // =====================================================================================
    @Override
    public boolean isFocused() {
        // Always true, whatever the real focus state is.
        return true;
    }

    // =====================================================================================
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach super, so losing focus never changes the view's focused
        // behaviour.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    // =====================================================================================
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is likewise dropped, so the view's behaviour does not change when its
        // window loses focus.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
