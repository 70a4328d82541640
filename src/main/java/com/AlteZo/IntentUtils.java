package com.AlteZo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that web page links are meant for.
 */
final class IntentUtils {
    private IntentUtils() {
    }

    /** Views the URL in another app; throws ActivityNotFoundException when none can. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an app link, andromo://ActivityName, as that activity of this app. False when the link
     * names no activity of the app.
     */
    static boolean openAppUri(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        activity.startActivity(intent);
        return true;
    }

    /**
     * The intent that writes a message to the number of an sms: or smsto: link, in the link's own
     * scheme; a "body" parameter becomes the message text.
     */
    static Intent createIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String number = Uri.decode(query >= 0 ? part.substring(0, query) : part);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
        if (query >= 0) {
            String body = Uri.parse("sms://?" + part.substring(query + 1)).getQueryParameter("body");
            if (body != null) intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
