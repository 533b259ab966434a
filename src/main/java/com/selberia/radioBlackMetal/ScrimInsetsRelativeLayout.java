/*
 * RelativeLayout that paints a scrim drawable across the system window insets, matching the frame
 * and linear variants. The drawable comes from the shared ScrimInsetsFrameLayout styleable.
 * Drawing is off at construction and is turned on in fitSystemWindows once insets are known and a
 * drawable exists. draw then paints the four edge bands over the children.
 */
package com.selberia.radioBlackMetal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// =================================================================================================
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    // =====================================================================================
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    // =====================================================================================
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    // =====================================================================================
    private void initAttributes(Context context, AttributeSet attrs, int defStyle){
        // Reads insetForeground from the frame layout's styleable, with defStyle allowing a theme
        // default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (a == null){
            return;
        }

        // When it is null, draw skips the scrim.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // The drawable is read before recycling, since the TypedArray may not be used afterwards.
        a.recycle();
        // The view starts with drawing disabled, so an inset-less layout never paints a scrim.
        setWillNotDraw(true);
    }

    // =====================================================================================
    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first so the scrim sits on top of the content.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null){
            int restoreTopCount = canvas.save();
            // The bands are placed relative to the visible area, not to the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreTopCount);
        }
    }

    // =====================================================================================
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Drawing is re-enabled only if a drawable was found.
        setWillNotDraw(!(scrimDrawable != null));
        // The view is redrawn on the next animation frame so the new insets are painted.
        ViewCompat.postInvalidateOnAnimation(this);
        // Returns true since we handled all insets in this View (draw the appropriate scrim).
        return true;
    }

    // =====================================================================================
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null){
            // Attaches the drawable to this view for invalidation callbacks, and the link is
            // dropped again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    // =====================================================================================
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null){
            scrimDrawable.setCallback(null);
        }
    }

    // =====================================================================================
    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback){
        insetsCallback = onInsetsCallback;
    }

    // =====================================================================================
    public static interface OnInsetsCallback {
    }

    // =====================================================================================
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    private Rect insets;
}
