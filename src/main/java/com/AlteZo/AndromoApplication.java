package com.AlteZo;

import android.app.Application;

/**
 * The app's Application (named in the manifest).
 */
public class AndromoApplication extends Application {

    /**
     * Whether the user consented to personalized ads. No consent is asked in this app, so it stays
     * false and ad requests ask for non-personalized ads.
     */
    public boolean personalizedAdsConsent;
}
