/*
 * Wraps one AdMob interstitial ad unit. loadAd builds a request, honoring the app's
 * personalized-ads consent, and starts loading; the listener clears the ad on failure or close.
 * showAd displays the ad only once it has loaded, first asking AudioService to pause playback.
 * onAdClosed then resumes audio through the pendingContext, audioPaused, audioServiceFound and
 * pendingAudioItem state shared with the base class. After a failure or a close, the ad is null,
 * so loadAd must run again before the next showAd can succeed.
 */
package com.AlteZo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until the first load, and reset to null after a failed load, after a close, or on
     * reset(); each load replaces it with a new instance.
     */
    InterstitialAd interstitialAd;
    String adUnitId;

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private boolean isPoolAdUnit() {
        return "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
    }

    @Override
    public String getName() {
        return "admob";
    }

    @Override
    protected boolean loadAd(Activity activity) {
        // A new request is skipped while the current ad is still loading, so repeated calls do not
        // drop an in-flight ad; the method returns true whether or not a request was made.
        if (activity != null && isEnabled() &&
                (interstitialAd == null || !interstitialAd.isLoading())) {

            //Prepare AdRequest
            Bundle bundle;

            // Assumes the application context is an AndromoApplication; its consent flag decides
            // whether the request below gets the non-personalized extra.
            boolean adsAllowed = ((AndromoApplication) (activity.getApplicationContext())).personalizedAdsConsent;

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            // Every listed device ID is registered as a test device on the same builder.
            builder = addTestDevices(builder,
                Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                    "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                    "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                    "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                    "C59B8D0CED3705D8942A7832FB2A3C28"}));
            if (!"".isEmpty()) {
                List<String> list = new ArrayList<>();
                builder = addTestDevices(builder, !"".isEmpty() ? Arrays.asList("".split("\\s*,\\s*")) : list);
            }

            // Without consent, the AdMob adapter is passed the extra npa=1, which requests
            // non-personalized ads.
            if (!adsAllowed) {
                bundle = new Bundle();
                bundle.putString("npa", "1"); //Non-Personalized Ads
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }

            //Load ad
            AdRequest adRequest = builder.build();
            // A new InterstitialAd is created on every load, built on the application context
            // rather than the activity.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    isPoolAdUnit();
                    // Clearing the ad lets the next loadAd call start a fresh request, since the
                    // loading check in loadAd only looks at a non-null ad.
                    interstitialAd = null;
                    notifyFailed();
                }

                @Override
                public void onAdLoaded() {
                    isPoolAdUnit();
                }

                @Override
                public void onAdOpened() {
                    isPoolAdUnit();
                }

                @Override
                public void onAdClosed() {
                    // The shown ad is used up; clearing it makes isLoaded false until a new load
                    // finishes.
                    interstitialAd = null;
                    Context context = pendingContext;

                    // Audio is touched only when showAd recorded a context and found the audio
                    // service; if no service was found, showAd already undid the pause.
                    if (context != null && audioServiceFound) {
                        resumeAudio();

                        // If a pending item exists, it is replayed through a PLAY_IF_PAUSED intent
                        // and then cleared; otherwise only the paused flag is reset.
                        if (pendingAudioItem != null) {
                            Intent intent = new Intent(
                                "com.AlteZo.audio.action.PLAY_IF_PAUSED", null,
                                context, AudioService.class);
                            intent.putExtra("com.AlteZo.extra.AUDIO_ITEM", pendingAudioItem);
                            context.startService(intent);
                            pendingAudioItem = null;
                        }
                        else {
                            audioPaused = false;
                        }
                    }
                    // Cleared on every close, so a later close cannot act on an old activity.
                    pendingContext = null;
                    notifyClosed();
                }
            });
            interstitialAd.loadAd(adRequest);
        }

        return true;
    }

    @Override
    protected boolean isEnabled() {
        final Boolean enabled = AdConfig2.getInstance().enabledByNetwork.get("admob");
        // A missing "admob" entry counts as enabled; only an explicit false turns this network
        // off.
        return enabled == null || enabled;
    }

    @Override
    protected int getAdType()
    {
        return AdType.ADMOB;
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!isEnabled()) {
            return false;
        }

        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

        // When no loaded ad exists, false is returned and no audio state is changed.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            pendingContext = activity;
            pauseAudio();
            audioPaused = true;
            Intent intent = new Intent(
                "com.AlteZo.audio.action.PAUSE_IF_PLAYING", null,
                activity, AudioService.class);
            // startService returns null when no matching service component exists, so a non-null
            // result means AudioService was reached.
            audioServiceFound = activity.startService(intent) != null;

            new StringBuilder("Audio service exists: ").append(audioServiceFound);

//          We don't wait for the PAUSED broadcast if no audio service is running
            if (!audioServiceFound)
            {
                Log.e("InterstitialHelperBase",
                    "No audio service, so no point listening for PAUSED broadcast!");
                // With no service to confirm the pause, the pending state is dropped at once, and
                // onAdClosed will skip audio handling.
                pendingContext = null;
                audioPaused = false;
                resumeAudio();
            }
            interstitialAd.show();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    private static AdRequest.Builder addTestDevices(
        AdRequest.Builder builder, List<String> testDevices)
    {
        // A null builder or an empty list returns the builder unchanged; a null list would throw.
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++)
                builder.addTestDevice(testDevices.get(i));
        }
        return builder;
    }
}
