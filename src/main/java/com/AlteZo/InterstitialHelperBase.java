package com.AlteZo;

import android.app.Activity;

/**
 * An interstitial ad of one network, loaded and shown by AdLoader.
 */
public abstract class InterstitialHelperBase {
    /** Starts loading an ad. */
    protected abstract boolean loadAd(Activity activity);

    /** True when the network is switched on. */
    protected abstract boolean isEnabled();

    /** Shows the loaded ad; false when there is none. */
    protected abstract boolean showAd(Activity activity);

    /** The network, one of AdType. */
    protected abstract int getAdType();

    /** True when an ad is loaded and can be shown. */
    protected abstract boolean isLoaded();

    /** Drops the loaded ad. */
    protected abstract void reset();

    /** The network's name, as AdConfig2.enabledByNetwork keys it. */
    public String getName() {
        return "none";
    }
}
