package com.mivorio.dev230101.app308797;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads another activity's theme from the manifest.
 */
public class ThemeUtils {

    /**
     * The theme of the activity named simpleClassName in this package, or the application theme
     * when the manifest gives the activity none (or does not list it).
     */
    public static Resources.Theme getActivityTheme(Context context, String simpleClassName) {
        int themeId;
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + simpleClassName);
            themeId = context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
        }
        catch (PackageManager.NameNotFoundException e) {
            themeId = context.getApplicationInfo().theme;
        }
        Resources.Theme theme = context.getResources().newTheme();
        if (themeId != 0) {
            theme.applyStyle(themeId, true);
        }
        return theme;
    }

    /**
     * The resource an attribute of the theme points at, e.g. R.layout.standard_app_bar_no_image for
     * R.attr.app_bar_layout; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
