package com.AlteZo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads the ads of a screen: the banner in its ad container, and the interstitial, which is loaded
 * at one call and shown at a later one. The interstitial networks take turns: when one's ad fails
 * to load, the next one is used (the last loads none); after an ad is shown, the first again.
 */
final class AdLoader {
    private static final BannerAdBase banner = new DisabledBanner();
    static final InterstitialHelperBase[] interstitials = {
            new AdMobInterstitial("ca-app-pub-3940256099942544/1033173712"), new DisabledInterstitial() };
    static int current;

    static {
        InterstitialHelperBase.Listener listener = new InterstitialHelperBase.Listener() {
            @Override
            public void onInterstitialFailed(InterstitialHelperBase interstitial) {
                if (interstitial == interstitials[current] && current < interstitials.length - 1) current++;
            }

            @Override
            public void onInterstitialClosed(InterstitialHelperBase interstitial) {
                current = 0;
            }
        };
        for (InterstitialHelperBase interstitial : interstitials) interstitial.listener = listener;
    }

    private AdLoader() {
    }

    /**
     * Shows the banner in the container (which takes no room while no banner shows) and shows
     * the interstitial if one is loaded, else starts loading one.
     */
    static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        boolean shown = banner.isReady() && banner.showInContainer(activity, container, position.ordinal());
        container.setVisibility(shown ? View.VISIBLE : View.GONE);
        InterstitialHelperBase interstitial = interstitials[current];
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
     * A screen shows again: the interstitial is dropped, so the next loadAd loads a fresh one, from
     * the first network.
     */
    static void refresh() {
        interstitials[current].reset();
        current = 0;
    }
}
