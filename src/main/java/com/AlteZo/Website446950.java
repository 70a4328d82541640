/*
 * Shows a single web page in an Android WebView activity, sets up JavaScript, storage, cookies,
 * zoom and downloads, and sends tapped links either to other apps or into the embedded view
 * according to their scheme. onCreate builds the view and picks the start page from a navigation
 * extra under the asset folder, from saved state, or from a string resource. AppWebViewClient
 * records the current page in lastUrl and the last handled link in lastUri, drives the refresh
 * item through the loading flag, and offers a retry dialog when the current page fails.
 * AppChromeClient answers geolocation prompts, holding the WebView callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult with request code 1 completes it. Lifecycle methods
 * pause and resume the WebView and cookie syncing, and the resumed flag decides whether error
 * dialogs may show.
 */
package com.AlteZo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Behaviour is fixed by field initialisers: geolocationEnabled false means every geolocation
 * prompt is denied, and zoomEnabled true turns on zoom, overview mode and wide viewport together
 * in onCreate.
 */
public class Website446950 extends AndromoActivity {
    /**
     * The value -1 means the theme has not been resolved yet, and onCreate replaces it with the
     * theme resource id.
     */
    int themeColor = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshMenuItem;
    /**
     * Holds the last URL whose load started, skipping about:blank, and is used by refresh, by the
     * retry button and to tell a failed page from a failed subresource.
     */
    private String lastUrl;
    private int pageIndex = -1;
    /**
     * When true, sms links skip their own branch, and any link that is not a web link is converted
     * and opened outside the app.
     */
    private boolean useExternalBrowser = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still show the refresh item as busy.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Becomes null after onDestroy or after the render process is gone, which is why callers check
     * it.
     */
    WebView webView;

    /**
     * Looks up a public no-argument WebView method by name at run time and calls it. If the method
     * is missing or throws, the error is swallowed and the call has no effect.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }


    /**
     * The expanded action view marks a load in progress, and onPageFinished collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446950_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper declared further down, which is shared by all instances.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViewById below needs a layout that is already in place; the only layout named in
        // this class is webview_main, in the setContentView override.
        super.onCreate(savedInstanceState);
        if (themeColor == -1) {
            themeColor = ThemeResolver.getThemeResId(this);
        }
        setToolbarTitle(R.string.Website446950_activity_title);
        // The sync manager instance must exist before the getInstance calls in onResume, onPause
        // and onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client must be set before geolocation is enabled, because it is what answers
        // location prompts and storage quota requests.
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package com.AlteZo gives
        // /data/data/com.AlteZo/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed content mode and third-party cookies only exist from API 21, so older devices skip
        // both calls.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
        // either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to an app that can view the URL with its MIME type; if no such app
        // exists, the URL goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: the navigation extra, then saved state, then the
        // string resource.
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the check below treats
            // null the same as an empty string.
            url = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Website446950" + url;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Saved history is restored only when no extra is given, so an explicit navigation
                // always wins over restored state.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website446950_webview_content));
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, onPageStarted found no item to
        // expand, so the busy state is applied here instead.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Destroying the view and clearing the field makes the later null checks in back, refresh
        // and lifecycle calls skip the view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and returns true to consume the key; only when
        // there is no history does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads lastUrl instead of calling reload, because after an error the view
                    // shows about:blank and reload would only reload that blank page.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, and stopping the sync here pairs with
        // startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // With resumed false, showErrorDialog still blanks the page but shows no dialog.
        resumed = false;
    }

    /**
     * geoCallback and geoOrigin hold one pending geolocation prompt from the moment permission is
     * requested until the result arrives.
     */
    private boolean resumed;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together under request code 1.
     */
    private static String locationPermissions[] = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the only request code this class uses for location permission.
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    // Access is granted only if there is at least one result and every result is
                    // granted. An empty array, as for a cancelled request, counts as denial, and
                    // {GRANTED, DENIED} also gives false.
                    boolean granted = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // The final false tells the WebView not to remember the decision for this
                    // origin.
                    geoCallback.invoke(geoOrigin, granted, false);
                    // The pending prompt is cleared so a later result cannot answer it twice.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    // No prompt is pending, so the result is passed to the parent class.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved history is what onCreate restores when there is no navigation extra.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * A single static helper is shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
    final class AppChromeClient extends WebChromeClient {

        private AppChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is approved at twice the estimate, so an estimate of 5 MB is
            // granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers a page's location request: it is allowed at once if both permissions are already
         * held, otherwise the callback is kept and permission is asked for, with an explanation
         * dialog first when the system asks for one.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website446950.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website446950.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before requesting, because the answer only arrives
                    // later in onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website446950.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website446950.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Provide an additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check the "Don't ask again" checkbox.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the system permission request with code 1, and
                                    // onRequestPermissionsResult then answers the stored callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request Location Permission
                                        ActivityCompat.requestPermissions(Website446950.this, locationPermissions,
                                                1);
                                        break;
                                    // Both buttons share this listener, so Cancel lands here and
                                    // denies the origin.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or a tap outside also denies the origin.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446950.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
                        builder.create().show();

                    } else {
                        // Location permission has not been granted yet, request it.
                        ActivityCompat.requestPermissions(Website446950.this, locationPermissions,
                                1);
                    }
                }
            } else {
                // With geolocation turned off, every origin is denied without any prompt.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Decides for each navigation whether the WebView loads it or another app opens it, tracks
     * page state for the refresh item, and blanks the page with a retry dialog when the main page
     * fails.
     */
    final class AppWebViewClient extends WebViewClient {
        private AppWebViewClient() {
        }
        /**
         * Starts as an empty string so that the about:blank branch has something to parse before
         * any link has been handled.
         */
        String lastUri = "";

        /**
         * Records the URI before trying, returns true only when an activity actually started, and
         * turns any exception into a toast and false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            boolean handled = false;
            lastUri = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        /**
         * An errorResId of 0 suppresses the toast on failure.
         */
        private boolean startIntentActivity(String action, Uri uri, int errorResId) {
            boolean handled = false;
            lastUri = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                if (errorResId != 0) Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, and false
         * to let the WebView load it. The order of checks matters: app URIs come first, then tel,
         * then sms only when the external browser is off, then mailto, geo, market and
         * vnd.youtube, then the external browser branch, and finally in-app loading.
         */
        private boolean handleUrlLoading(final WebView view, Uri uri){

            String scheme = uri.getScheme();
            String uriStr = uri.toString();
            String originalUriStr = uriStr;

            // An app URI is consumed even when opening it fails; the user only sees a toast.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website446950.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
///<editor-fold desc="tel">
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                // Returning true even when no dialer exists stops the WebView from trying to load
                // a tel link as a page.
                return true;
///</editor-fold>
            } else if (!useExternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
///<editor-fold desc="sms">
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                // This branch runs only while useExternalBrowser is false; with it true, sms links
                // fall through to the external branch.
                return true;
///</editor-fold>
            } else if ("mailto".equals(scheme)) {
///<editor-fold desc="mailto">
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
///</editor-fold>
            } else if ("geo".equals(scheme)) {
///<editor-fold desc="geo">
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
///</editor-fold>
            } else if ("market".equals(scheme)) {
///<editor-fold desc="market">
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
///</editor-fold>
            } else if ("vnd.youtube".equals(scheme)) {
///<editor-fold desc="vnd.youtube">
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
///</editor-fold>
            } else if (useExternalBrowser) {
///<editor-fold desc="External browser">
                Uri externalUri = null;
                // In this branch web links still load in the WebView, while every other link is
                // converted by toExternalUri and opened outside the app.
                String externalUriStr = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUri = uriStr;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUriStr = externalUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), externalUriStr);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUri = externalUriStr;
                        return true;
                    }
                } catch (Exception e) {
                    // Failure handling: lastUri becomes the converted URI only if conversion
                    // succeeded before the error, and otherwise it falls back to the original
                    // string.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUri = externalUriStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUri = originalUriStr;
                    return true;
                }
///</editor-fold>
            } else {
///<editor-fold desc="Web application">

                if ("file:///android_asset/webkit/".equals(uriStr)) {
                    // The asset webkit folder is always left to the WebView to load.
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                    // A blank page goes back to the last URI, handing special schemes on again
                    uri = Uri.parse(lastUri);
                    // The last handled link is dispatched again. If it was a mailto link,
                    // handleUrlLoading reopens the mail app; if it was an ordinary web address,
                    // the view loads it directly.
                    boolean openLastUri = false;
                    if (uri != null) {
                        String lastUriScheme = uri.getScheme();
                        openLastUri = ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
                                "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                                "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme));
                    }
                    if (openLastUri) {
                        handleUrlLoading(view, uri);
                    } else {
                        view.loadUrl(lastUri);
                    }
                    return true;
                } else {
                    // An ordinary link is remembered and then loaded by the WebView itself.
                    lastUri = uriStr;
                    return false;
                }

///</editor-fold>
            }
        }

        /**
         * Acts only when the failing URL is the current page, so failed images or scripts are
         * ignored. The page is replaced with about:blank, and the dialog shows only while the
         * activity is resumed and not finishing.
         */
        private void showErrorDialog(final WebView view, String url) {
            if (lastUrl!=null && lastUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446950.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // lastUrl still holds the failed page here, because
                                    // onPageStarted never stores about:blank.
                                    if (lastUrl != null) view.loadUrl(lastUrl);
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer devices call this variant with a request object, while older ones use the
            // string variant below, and both reach handleUrlLoading.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed, and it becomes the new lastUri.
            if (url == null || url.equals("")) {
                lastUri = url;
                return true;
            } else {
                return handleUrlLoading(view, Uri.parse(url));
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the item undoes what onPageStarted did.
            loading = false;
            if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies once each page finishes loading.
            CookieSyncManager.getInstance().sync();
            // History is cleared whenever the blank page finishes, so Back cannot step onto it;
            // any earlier history is lost along with it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry still point at the real page.
            if (!url.equals("about:blank")) lastUrl = url;
            loading = true;
            updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older devices report errors here with a string URL, and both error callbacks share
            // showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with lastUrl, so errors from subresources never trigger
            // the dialog.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the crash was handled so the app keeps running. The
            // view is destroyed and cleared, after which refresh, back, pause and state saving all
            // skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // No request is intercepted, and every load goes through the default handling.
            return super.shouldInterceptRequest(view, url);
        }

    }
}
