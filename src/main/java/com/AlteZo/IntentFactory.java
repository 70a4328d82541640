package com.AlteZo;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the URIs that links hand to other apps.
 */
final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI for the intent that opens a link of one kind (the code: 5432 tel, sms, market;
     * 5418 mailto, geo; 5383 vnd.youtube). The link goes to the other app as it is.
     */
    static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The URI to hand to another app: an intent: link gives its browser fallback URL (or its data),
     * any other link is handed on as it is. A malformed intent: link throws IllegalArgumentException.
     */
    static Uri toExternalUri(Uri uri) {
        if (!"intent".equalsIgnoreCase(uri.getScheme())) return uri;
        Intent intent;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) return Uri.parse(fallback);
        if (intent.getData() != null) return intent.getData();
        throw new IllegalArgumentException("no fallback URL in " + uri);
    }
}
