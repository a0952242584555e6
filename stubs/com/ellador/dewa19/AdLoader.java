package com.ellador.dewa19;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. It loads no ad: the ad space stays hidden.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * There is no ad state to reset.
     */
    public static void resetAdState() {
    }
}
