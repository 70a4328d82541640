package com.AlteZo;

import android.net.Uri;

/**
 * Reads the links that a web page hands to the app: which ones are the app's own (andromo:),
 * which ones the WebView loads itself, and how a link reads in a message.
 */
final class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** True for the app's own andromo: links. */
    static boolean isAppUri(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** True for the links that the WebView loads itself. */
    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme);
    }

    /** The part of a link that names it in a message: its host, else what follows the scheme. */
    static String getDisplayUrl(Uri uri) {
        String host = uri.getHost();
        if (host != null && host.length() > 0) return host;
        String part = uri.getSchemeSpecificPart();
        return part != null ? part : uri.toString();
    }

    /** A display string cut to a readable length. */
    static String formatDisplayUrl(String displayUrl) {
        if (displayUrl.startsWith("www.")) displayUrl = displayUrl.substring(4);
        if (displayUrl.length() <= MAX_DISPLAY_LENGTH) return displayUrl;
        return displayUrl.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: link as the dialer takes it: tel:number (a "tel://number" link loses its "//"). */
    static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) number = number.substring(2);
        return Uri.fromParts("tel", number, null);
    }
}
