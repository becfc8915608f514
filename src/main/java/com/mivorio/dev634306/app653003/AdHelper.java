package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads of the screens: a banner container is handed to FallbackManager, which picks the next
 * enabled network for it (none is enabled, so no ad shows).
 */
public final class AdHelper {

    private static final FallbackManager fallbackManager = new FallbackManager();

    static void create() {
        FallbackManager.warmUp();
    }

    static void setupAds(Activity activity, LinearLayout adLayout) {
        FallbackManager.prepare();
        fallbackManager.loadNextFallbackNetwork(activity, adLayout);
    }

    /** The fallback chain starts over at the first network. */
    static void reset() {
        fallbackManager.resetFallbackIndex();
    }

    /** An interstitial has closed, failed or was skipped: none is on screen. */
    static void onInterstitialDone() {
        InterstitialHelperBase.interstitialShown = false;
    }
}
