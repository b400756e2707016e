package com.cyrevik.kholafa2;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads. The screen's ad space
 * is hidden, and the music an interstitial would have paused is never paused.
 */
public class AdHelper {

    public static void setup(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No ad is loaded, so there is none to reload when the screen restarts. */
    public static void onRestart() {
    }

    /** After an interstitial, no music is left waiting to resume. */
    static void afterInterstitial() {
        InterstitialHelperBase.musicPaused = false;
        InterstitialHelperBase.awaitingItem = false;
    }
}
