/*
 * Keeps a card's generated binding next to its root view, so the adapter's bind step can reach the
 * card's widgets.
 */
package com.mivorio.dev230101.app308797;

import android.support.v7.widget.RecyclerView;

import com.mivorio.dev230101.app308797.databinding.DashboardItemBinding;

/**
 * Holds one dashboard card and its binding.
 */
public class ItemHolder extends RecyclerView.ViewHolder {
    public DashboardItemBinding binding;

    public ItemHolder(DashboardItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
