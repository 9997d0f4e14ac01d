package com.mivorio.dev230101.app308797;

import android.content.Context;

/**
 * Titles of the dashboard's activities.
 */
public class ActivityTitles {

    /**
     * Entry index of R.array.activity_000_titles, or the app's label when index is out of range
     * (e.g. -1 for an activity the dashboard does not list).
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
