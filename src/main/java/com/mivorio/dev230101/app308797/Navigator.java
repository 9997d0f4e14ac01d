package com.mivorio.dev230101.app308797;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's activities by simple class name.
 */
public class Navigator {

    /**
     * Starts activity package + "." + simpleClassName, e.g. "Audio34621".
     */
    public static void openActivity(Activity activity, String simpleClassName) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + simpleClassName);
        activity.startActivity(intent);
    }
}
