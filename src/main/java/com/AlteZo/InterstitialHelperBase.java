package com.AlteZo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad of one network, loaded and shown by AdLoader. While an ad is on screen the
 * audio that was playing is paused (AudioService), and after it is closed that track goes on.
 */
public abstract class InterstitialHelperBase {
    /** Hears what becomes of the helper's ads. */
    interface Listener {
        void onInterstitialFailed(InterstitialHelperBase interstitial);

        void onInterstitialClosed(InterstitialHelperBase interstitial);
    }

    Listener listener;

    /** The activity that shows the ad, while audio is paused for it. */
    protected Context pendingContext;
    /** True when the AudioService took the pause request. */
    protected boolean audioServiceFound;
    /** The track that the pause stopped, to play again when the ad closes. */
    protected AudioItem pendingAudioItem;
    /** True while audio is held paused for the ad. */
    protected boolean audioPaused;
    protected LocalBroadcastManager broadcastManager;

    /** Hears the AudioService's state: the track it paused for the ad is kept in pendingAudioItem. */
    private final BroadcastReceiver audioStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Paused".equals(intent.getStringExtra("com.AlteZo.extra.STATE"))) {
                pendingAudioItem = intent.getParcelableExtra("com.AlteZo.extra.AUDIO_ITEM");
            }
        }
    };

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

    /** Before the ad shows: listens (broadcastManager) for the track that the pause stops. */
    protected void pauseAudio() {
        IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioStateReceiver, filter);
    }

    /** Once the ad is gone (or audio was not paused): stops listening. */
    protected void resumeAudio() {
        broadcastManager.unregisterReceiver(audioStateReceiver);
    }

    /** The ad did not load. */
    protected void notifyFailed() {
        if (listener != null) listener.onInterstitialFailed(this);
    }

    /** The ad was shown and closed. */
    protected void notifyClosed() {
        if (listener != null) listener.onInterstitialClosed(this);
    }
}
