/*
 * LinearLayout that paints a scrim drawable over the system-window insets passed to
 * fitSystemWindows. It stores a copy of those insets, enables drawing when a scrim exists, and
 * then draws four edge strips over its children on every draw. Until insets arrive, or when no
 * scrim attribute is set, nothing extra is painted.
 */
package com.AlteZo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before readStyle in both constructors; draw reuses this one Rect for all four
        // strips.
        scrimBounds = new Rect();
        readStyle(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrimBounds = new Rect();
        readStyle(context, attrs, defStyle);
    }

    private void readStyle(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same XML attribute sets the scrim
        // here; index 0 is the drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        // Stays true until fitSystemWindows finds a scrim, so no extra drawing pass runs before
        // insets are known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifts the canvas by the scroll offset so the strips stay on the visible edges, not
            // on scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: width 1080 with insets.top 63 gives a top strip from (0,0) to (1080,63).
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips fill only the height between the top and bottom strips, so
            // the corners are not drawn twice.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect cannot alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returns true to mark the insets as consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets an animated scrim request redraws of this view; onDetachedFromWindow
        // removes it.
        if (this.scrim != null) this.scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) this.scrim.setCallback(null);
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}
