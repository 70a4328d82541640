package com.AlteZo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad of one network, shown by AdLoader in a screen's ad container.
 */
public abstract class BannerAdBase {
    /** Where the banner goes in its container. */
    protected abstract int getPosition();

    /** Shows the banner in the given view; false when it does not. */
    protected abstract boolean showInView(Activity activity, View header);

    /** True once the banner has an ad to show. */
    protected abstract boolean isReady();

    /** Shows the banner in the container at the position; false when it does not. */
    public abstract boolean showInContainer(Activity activity, ViewGroup container, int position);
}
