// Stand-in for Google Mobile Ads' AdMob mediation adapter, which is not served here: an ad service,
// not rebuilt. The app only names the class (it keys a request's network extras); see README.md.
package com.google.ads.mediation.admob;

/** Names the AdMob network's extras in an ad request. */
public final class AdMobAdapter {
}
