/*
 * FrameLayout that paints a drawable scrim over the system window insets it receives. The scrim is
 * drawn as bands along the top, bottom, left and right edges. The drawable comes from the
 * insetForeground XML attribute. Drawing stays switched off until fitSystemWindows delivers insets
 * and a drawable exists. The drawable is attached to the view only while the view is in a window.
 */
package com.selberia.radioBlackMetal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// =================================================================================================
public class ScrimInsetsFrameLayout extends FrameLayout {

    // =====================================================================================
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    // =====================================================================================
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    // =====================================================================================
    private void initAttributes(Context context, AttributeSet attrs, int defStyle){
        // defStyle is passed through so a theme style can supply insetForeground.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                                                      defStyle, 0);

        if (a == null){
            return;
        }

        // This is null when the attribute is absent, and draw then paints nothing.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // The TypedArray is recycled only after the drawable has been read from it.
        a.recycle();
        // Drawing stays disabled until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    // =====================================================================================
    @Override
    public void draw(Canvas canvas) {
        // The scrim is drawn after super.draw, so it paints over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null){
            int restoreTopCount = canvas.save();
            // Translating by the scroll offset keeps the bands fixed to the visible edges while
            // the content scrolls.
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
        // The Rect is copied so that later changes to the passed-in object do not move the scrim.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(!(scrimDrawable != null));
        ViewCompat.postInvalidateOnAnimation(this);
        // Returns true since we handled all insets in this View (draw the appropriate scrim).
        return true;
    }

    // =====================================================================================
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null){
            // Setting the callback lets the drawable invalidate this view, for example during its
            // own animation. It is cleared on detach.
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
