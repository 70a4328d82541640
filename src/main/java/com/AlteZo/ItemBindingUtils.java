package com.AlteZo;

import com.AlteZo.binding.ItemBinding;

/**
 * Fills a dashboard item's views.
 */
public interface ItemBindingUtils {
    void bind(ItemBinding binding, String title, String aspectRatio);
}
