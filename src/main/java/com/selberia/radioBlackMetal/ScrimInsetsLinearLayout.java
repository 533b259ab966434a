/*
 * LinearLayout that paints a scrim drawable over the system window insets it is given, with the
 * same band logic as the frame-layout variant. It reads its drawable from the
 * ScrimInsetsFrameLayout styleable, so both layouts accept the same insetForeground attribute. The
 * view draws nothing of its own until fitSystemWindows stores the insets and confirms that a
 * drawable is present. The drawable is linked to the view only while it is attached to a window.
 */
package com.selberia.radioBlackMetal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// =================================================================================================
public class ScrimInsetsLinearLayout extends LinearLayout {

    // =====================================================================================
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    // =====================================================================================
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    // =====================================================================================
    private void initAttributes(Context context, AttributeSet attrs, int defStyle){
        // The frame layout's styleable is reused here, so the same XML attribute configures this
        // view.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                                                      defStyle, 0);

        if (a == null){
            return;
        }

        // A null drawable turns the scrim off entirely.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // Recycled once the drawable has been taken out.
        a.recycle();
        // No drawing happens until insets arrive.
        setWillNotDraw(true);
    }

    // =====================================================================================
    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first and the scrim is laid over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null){
            int restoreTopCount = canvas.save();
            // Offsetting by the scroll position pins the bands to the on-screen edges.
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
        // A copy is kept so the stored insets stay as received.
        this.insets = new Rect(insets);
        // Drawing is switched on only when a scrim drawable exists.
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
            // Lets the drawable request redraws of this view while it is attached.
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
