/*
 * A placeholder interstitial. Load, show, isEnabled and isLoaded each return false, reset does
 * nothing, and its type is AdType.NONE, so no ad is ever requested through it.
 */
package com.AlteZo;

import android.app.Activity;

public final class StubInterstitial extends InterstitialHelperBase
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
        return false;
    }

    @Override
    protected void reset() {
        // nothing to do here
    }
}
