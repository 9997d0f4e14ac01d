package com.mivorio.dev230101.app308797;

import com.mivorio.dev230101.app308797.databinding.DashboardItemBinding;

/**
 * Shows the title on the card; the image keeps the layout's placeholder colour.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public void bind(DashboardItemBinding binding, String title) {
        binding.itemTitle.setText(title);
    }
}
