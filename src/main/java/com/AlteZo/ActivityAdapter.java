/*
 * Feeds a RecyclerView one row per title string. Each row is inflated from R.layout.item, wrapped
 * in an ItemBinding held by an ItemViewHolder, and filled by the context's ItemBindingUtils with
 * its title and the aspect ratio given at construction. The context must implement
 * ItemBindingUtilsProvider, or the constructor throws ClassCastException.
 */
package com.AlteZo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.AlteZo.binding.ItemBinding;

/**
 * The dashboard's items: one per title of R.array.activity_000_titles. The context is the
 * dashboard, which gives the ItemBindingUtils that fill the items; taps go to the listener.
 */
public class ActivityAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final String[] titles;
    private final ItemBindingUtils bindingUtils;
    private final ItemClickListener listener;
    private final String aspectRatio;

    public ActivityAdapter(Context context, ItemClickListener listener, String aspectRatio) {
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        this.bindingUtils = ((ItemBindingUtilsProvider) context).getItemBindingUtils();
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // The stable ids are the positions (see getItemId); this holds because the titles array
        // never changes after construction.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(new ItemBinding(null, view));
        // The click listener is attached once, when the row is created rather than at each bind,
        // so a recycled row keeps reporting its own holder.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always stores an ItemBinding; position runs
        // from 0 to titles.length - 1.
        bindingUtils.bind((ItemBinding) holder.binding, titles[position], aspectRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
