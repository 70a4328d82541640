/*
 * A banner that never shows: both show methods return false, isReady is always false, and its
 * position is always zero.
 */
package com.AlteZo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledBanner extends BannerAdBase
{
    @Override
    protected int getPosition() {
        return 0;
    }

    @Override
    protected boolean showInView(Activity activity, View header) {
        return false;
    }
    @Override
    protected boolean isReady() {
        return false;
    }
    @Override
    public boolean showInContainer(Activity activity, ViewGroup container, int position) {
        return false;
    }
}
