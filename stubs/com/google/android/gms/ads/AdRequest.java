// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: an ad service, not
// rebuilt. Only the members that the app calls; see README.md, "Stand-ins".
package com.google.android.gms.ads;

import android.os.Bundle;

/** An ad request. The stand-in sends it nowhere, so what it is built with is not kept. */
public final class AdRequest {
    /** The error code of a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
