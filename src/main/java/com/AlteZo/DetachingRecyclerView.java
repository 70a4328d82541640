/*
 * Works as a RecyclerView that lets go of its adapter when it leaves the window, so its item views
 * are no longer held through that adapter.
 */
package com.AlteZo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    /**
     * Constructors
     */

    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Methods
     */

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes the current item views and recycles them before the adapter is set
        // to null.
        swapAdapter(null, true);
    }
}
