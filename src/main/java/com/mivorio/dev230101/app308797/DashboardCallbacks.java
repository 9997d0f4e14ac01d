package com.mivorio.dev230101.app308797;

import android.content.Context;

/**
 * What a dashboard activity gives its adapter: the classes its cards open and the binder of a card.
 */
public interface DashboardCallbacks {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
