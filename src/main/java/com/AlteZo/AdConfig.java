package com.AlteZo;

/**
 * Where the screens place their ads.
 */
final class AdConfig {
    /** The place of an ad in a screen. */
    enum AdPosition {
        /** In the screen's content ad container (R.id.contentAdLayout). */
        CONTENT
    }

    private AdConfig() {
    }
}
