/*
 * Item decoration for a LinearLayoutManager list. It puts a divider only before items whose view
 * holder opts in through Divisible, and it adds padding at the start and end of the list.
 * getItemOffsets reserves room for the padding and the divider, and onDraw paints the divider at
 * the leading edge of each divided child. Both methods use isDivided, so the space and the line
 * follow the same per-item rule.
 */
package com.AlteZo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int orientation;
    private int padding;
    private int paddingEdge;
    private Drawable divider;
    private boolean defaultDivided;
    private boolean drawInset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's android:listDivider drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        this.divider = a.getDrawable(0);
        a.recycle();
        // Any value other than HORIZONTAL or VERTICAL throws IllegalArgumentException, after the
        // divider has already been read.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With drawInset true, the start edge padding goes on position 1 instead of position 0.
        drawInset = true;
        // Both paddings start as the material_padding dimension in pixels.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        paddingEdge = padding;
    }

    private boolean isDivided(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        boolean divided;
        // Holders that do not implement Divisible use defaultDivided, which is false unless it is
        // assigned.
        if (holder instanceof Divisible) divided = ((Divisible)holder).isDividerEnabled();
        else divided = defaultDivided;
        return divided;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        int paddingStart = 0;
        int paddingEnd = 0;
        // Each item gets at most one edge padding: the start position gets it at its start,
        // otherwise the last item gets it at its end.
        if (position == (drawInset ? 1 : 0)) paddingStart = paddingEdge;
        else if (position == itemCount - 1) paddingEnd = paddingEdge;

        boolean divided = isDivided(view, parent);

        // Position 0 never reserves divider space; for example, vertically, with padding 16 px and
        // a 1 px divider, a divided item at position 1 gets a top offset of 16 + 16 + 1 = 33 and a
        // bottom offset of 0.
        if (position > 0 && divided) {
            paddingStart += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, paddingStart + divider.getIntrinsicHeight(), 0, paddingEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(paddingStart + divider.getIntrinsicWidth(), 0, paddingEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, paddingStart, 0, paddingEnd);
            else outRect.set(paddingStart, 0, paddingEnd, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int size = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first attached child draws no line even if
            // getItemOffsets left room for one.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                boolean divided = isDivided(child, parent);
                if (divided) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The child's margin-box top plus its translation, rounded by adding 0.5
                    // before truncating; for example, top 200, margin 0 and translationY 3.6 give
                    // 204, and the line covers 204 to 204 + size.
                    int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    divider.setBounds(left, top, right, top + size);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int size = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                boolean divided = isDivided(child, parent);
                if (divided) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same rule on the x axis: the left margin edge plus the rounded translationX,
                    // with the line spanning the parent's vertical padding box.
                    int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    divider.setBounds(left, top, left + size, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to choose, item by item, whether a divider goes before them.
     */
    public interface Divisible {
        boolean isDividerEnabled();
    }
}
