package com.mivorio.dev230101.app308797;

import android.view.View;

/**
 * Told when a dashboard card is tapped.
 */
public interface ItemClickListener {

    void onItemClick(View view, ItemHolder itemHolder);
}
