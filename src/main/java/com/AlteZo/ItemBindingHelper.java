package com.AlteZo;

import android.support.constraint.ConstraintLayout;

import com.AlteZo.binding.ItemBinding;

/**
 * Fills a dashboard item: its title, and its image at the item's aspect ratio (e.g. "16:9").
 */
public class ItemBindingHelper implements ItemBindingUtils {

    @Override
    public void bind(ItemBinding binding, String title, String aspectRatio) {
        binding.itemTitle.setText(title);
        binding.itemImage.setContentDescription(title);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams();
        params.dimensionRatio = aspectRatio;
        binding.itemImage.setLayoutParams(params);
    }
}
