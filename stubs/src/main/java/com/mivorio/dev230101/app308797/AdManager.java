// Stand-in for the ad service, which is not rebuilt: it loads no ads and hides the ad's place.
package com.mivorio.dev230101.app308797;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestarted() {
    }
}
