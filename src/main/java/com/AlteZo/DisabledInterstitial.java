/*
 * An interstitial that is switched off for good. It reports itself as not enabled, never loads or
 * shows, returns false from each of those calls, and gives AdType.NONE as its type.
 */
package com.AlteZo;

import android.app.Activity;

public final class DisabledInterstitial extends InterstitialHelperBase
{
    @Override
    protected boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }
    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected boolean isLoaded() {
        // A DisabledInterstitial is always delivered "not loaded/available"
        return false;
    }

    @Override
    protected void reset() {
        // nothing to do here
    }

}
