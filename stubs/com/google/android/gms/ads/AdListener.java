// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: an ad service, not
// rebuilt. Only the members that the app calls; see README.md, "Stand-ins".
package com.google.android.gms.ads;

/** Hears what becomes of an ad. This stand-in only ever reports onAdFailedToLoad. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
