package com.AlteZo;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Told when a dashboard item is tapped: by its holder, or by its position, id and binding.
 */
public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder viewHolder);

    void onItemClick(View view, int position, long id, ViewDataBinding binding);
}
