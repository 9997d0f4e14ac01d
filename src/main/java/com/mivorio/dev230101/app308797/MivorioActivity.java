package com.mivorio.dev230101.app308797;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass sets its layout, the base sets R.id.toolbar as the action
 * bar and takes Up back to the dashboard.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Checks an activity makes about its own theme and its place under a dashboard.
     */
    public static class ActivityHelper {

        /**
         * True when the activity is one of the classes its parent dashboard lists, so Up has a
         * dashboard to return to, and its theme is the named one.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof MivorioActivity)) return false;
            String[] parentClassNames = ((MivorioActivity) activity).getParentClassNamesArray();
            return Arrays.asList(parentClassNames).contains(activity.getClass().getSimpleName())
                    && hasTheme(activity, theme);
        }

        /**
         * True when the name of the activity's theme (the application theme when the activity has
         * none) contains word, ignoring case; "MaterialTheme" contains "material".
         */
        public boolean hasTheme(Activity activity, String word) {
            int themeId;
            try {
                themeId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e) {
                themeId = activity.getApplicationInfo().theme;
            }
            if (themeId == 0) return false;
            String name = activity.getResources().getResourceEntryName(themeId);
            return name.toLowerCase().contains(word.toLowerCase());
        }
    }

    protected Toolbar toolbar;

    /**
     * Activity transitions with shared elements exist from API 21.
     */
    protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets this screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Simple class names listed by the parent dashboard; none by default.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The activity title is shown by the toolbar once it is the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu after it has inflated its own items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ignore) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the root dashboard, finishing this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for a subclass that loads its ad after the screen is up; nothing here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for a subclass that takes the toolbar's colour; nothing here.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
