package com.AlteZo;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's ad settings: which ad networks are switched on.
 */
final class AdConfig2 {
    private static final AdConfig2 instance = new AdConfig2();

    /** Network name (InterstitialHelperBase.getName()) to on/off; a network not listed is on. */
    final Map<String, Boolean> enabledByNetwork = new HashMap<>();

    private AdConfig2() {
    }

    static AdConfig2 getInstance() {
        return instance;
    }
}
