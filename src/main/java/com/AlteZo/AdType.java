package com.AlteZo;

/**
 * The ad networks that an interstitial can come from.
 */
final class AdType {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdType() {
    }
}
