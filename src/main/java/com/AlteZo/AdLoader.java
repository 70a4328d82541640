package com.AlteZo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads the ads of a screen: the banner in its ad container, and the interstitial, which is loaded
 * at one call and shown at a later one.
 */
final class AdLoader {
    private static final BannerAdBase banner = new DisabledBanner();
    private static final InterstitialHelperBase interstitial = new DisabledInterstitial();

    private AdLoader() {
    }

    /**
     * Shows the banner in the container (which takes no room while no banner shows) and shows
     * the interstitial if one is loaded, else starts loading one.
     */
    static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        boolean shown = banner.isReady() && banner.showInContainer(activity, container, position.ordinal());
        container.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (interstitial.isLoaded()) interstitial.showAd(activity);
        else interstitial.loadAd(activity);
    }

    /**
     * The ads of a screen whose ad goes in its content ad container.
     */
    static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPosition.CONTENT);
    }

    /**
     * A screen shows again: the interstitial is dropped, so the next loadAd loads a fresh one.
     */
    static void refresh() {
        interstitial.reset();
    }
}
