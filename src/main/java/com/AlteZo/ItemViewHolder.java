/*
 * Pairs a RecyclerView holder with one data binding, whose root view becomes the holder's item
 * view for its whole life.
 */
package com.AlteZo;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a dashboard item's binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
