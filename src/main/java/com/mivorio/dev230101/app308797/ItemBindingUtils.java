/*
 * Lets a dashboard adapter fill cards through its activity's binder.
 */
package com.mivorio.dev230101.app308797;

import com.mivorio.dev230101.app308797.databinding.DashboardItemBinding;

/**
 * Fills a dashboard card.
 */
public interface ItemBindingUtils {

    void bind(DashboardItemBinding binding, String title);
}
