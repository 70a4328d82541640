/*
 * Hosts one WebView screen that loads either a bundled asset page or the configured web content,
 * and sends special links to other apps. onCreate sets up the WebView and installs two clients:
 * ChromeClient handles storage quota and geolocation prompts, and PageClient handles link routing,
 * load errors and render crashes. onCreate then picks the first page. PageClient records the last
 * URL it dealt with in lastUrl and the last started non-blank page in homeUrl, and both the
 * refresh item and the error dialog reload homeUrl. The lifecycle methods pass pause and resume on
 * to the WebView, keep cookie syncing in step with the activity, save and restore WebView state,
 * and destroy the WebView on exit.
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
import android.support.v4.content.ContextCompat;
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

public class Website446938 extends AndromoActivity {

    /**
     * Static, so all instances of this activity share it; here it is used only for the parent
     * reachability check.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
    /**
     * Set in onCreate and set back to null when the render process dies or the activity is
     * destroyed, so every use outside the client callbacks checks for null first.
     */
    WebView webView;
    // Website Settings:
    int theme = -1;
    /**
     * Despite its name, holds the URL of the most recent non-blank page whose load started (see
     * onPageStarted); refresh and the no-connection dialog reload it.
     */
    private String homeUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; handleError shows its dialog only while this is true.
     */
    private boolean resumed;
    private int pendingIndex = -1;
    /**
     * Set when a page load starts and cleared when it finishes, so a menu created in the middle of
     * a load can still put the refresh item into its loading state.
     */
    private boolean pageLoading = false;

    /**
     * When true, handleUrl keeps web links in the WebView and hands other links to outside apps;
     * sms links then skip their own branch and go through the external branch.
     */
    private boolean externalHandling = false;
    /**
     * Controls both the WebSettings geolocation flag in onCreate and whether ChromeClient grants
     * location requests at all.
     */
    private boolean geolocationEnabled = false;
    // End of Website Settings.


    private boolean zoomEnabled = true;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing or failing
     * method is ignored, so callers get no signal either way.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;
        try {
            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Chrome client that grows web storage quota on demand and answers page geolocation requests
     * from the app's runtime location permissions.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so an estimate of 5,000,000 bytes yields a
            // quota of 10,000,000 bytes.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted before the origin is
                // allowed; the third argument false means WebView does not keep the answer for
                // later prompts.
                if ((ContextCompat.checkSelfPermission(Website446938.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website446938.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are kept in fields because the answer arrives later,
                    // either in onRequestPermissionsResult or in the dialog listeners below.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If neither permission needs a rationale, the system request is made at once;
                    // otherwise an explanation dialog comes first and asks again only on OK.
                    // Request code 1 is the code onRequestPermissionsResult checks for.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website446938.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website446938.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website446938.this, locationPermissions, 1);
                    } else {
                        String msg = Website446938.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // allow location sharing
                                        ActivityCompat.requestPermissions(Website446938.this, locationPermissions, 1);
                                        break;
                                    // Cancel and dismissing the dialog both deny the pending
                                    // origin without asking the system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // do not allow location sharing
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website446938.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With geolocation off for this screen, the origin is denied without a prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * WebView client that decides for each navigation whether the WebView loads it or another app
     * handles it, turns a failed load of the current page into a no-connection dialog, and tracks
     * loading for the refresh item.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL or intent target this client dealt with; it starts empty and is read when
         * navigation reaches about:blank, so the previous action can be repeated.
         */
        String lastUrl = "";

        /**
         * Builds an intent for the given scheme and launches it; any exception, not only a missing
         * app, ends in a short toast and a false result.
         */
        private boolean startUriIntent(Uri uri,
                String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Launches the action with the URI as data; on failure a toast is shown unless the
         * resource id is 0.
         */
        private boolean startIntentWithFallback(String action,
                Uri uri, int fallbackStringResId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (fallbackStringResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in this order: app URIs, tel, sms/smsto, mailto,
         * geo, market, vnd.youtube, the external-handling branch, the asset webkit URL,
         * about:blank, and finally ordinary loading.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // App URIs are always reported as handled, even when opening fails and only a toast is
            // shown.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website446938.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Dial links use ACTION_DIAL, which opens the dialer with the number filled in
                // rather than placing the call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // sms links take this path only while external handling is off.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (externalHandling) {
                String intentUrl = null;
                Uri uriWithFallback = null;
                try {
                    // Web links stay in the WebView even in external mode.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    uriWithFallback = IntentFactory.toExternalUri(uri);
                    intentUrl = uriWithFallback.toString();
                    try {
                        // A missing target app only costs a toast; the link still counts as
                        // handled.
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e2) {
                }
                // Reached only when something in the try block above threw; the toast names the
                // converted URI when one was produced, and the original URI otherwise.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (uriWithFallback != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uriWithFallback)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }

            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // Instead of showing a blank page, the previous target is replayed. For example, if
            // lastUrl was a mailto link, handleUrl runs on it again and reopens the mail app; if
            // it was an http page, that page is loaded again.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                final Uri lastUri = Uri.parse(lastUrl);
                boolean scheduleAutomaticReload = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        scheduleAutomaticReload = true;
                    }
                }
                // The recursive call cannot come back to this branch, because lastUri has one of
                // the listed schemes and so is never about:blank.
                if (scheduleAutomaticReload) {
                    // do the same action as last time
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary links load in the WebView; recording them lets the about:blank case load
            // this page again.
            lastUrl = urlString;
            return false;
        }

        /**
         * Acts only when the failing URL equals homeUrl, the page whose load most recently
         * started, so errors reported for any other URL are ignored.
         */
        private void handleError(final WebView view, String url) {
            if (homeUrl != null) {
                if (homeUrl.equals(url)) {
                    // The failed page is replaced by about:blank, and when that page finishes
                    // loading, onPageFinished clears the back history.
                    view.loadUrl("about:blank");
                    // The dialog is shown only while the activity is in the foreground and not
                    // finishing, because showing a dialog for a finishing activity can throw.
                    if (resumed && !Website446938.this.isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder noInternetDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website446938.this);
                        noInternetDialogBuilder.setTitle("No Internet connection");
                        noInternetDialogBuilder.setMessage("Please check your connection and try again.");
                        noInternetDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry reads homeUrl when it is tapped, so it loads the page
                                // whose load most recently started, not necessarily the URL that
                                // failed.
                                if (homeUrl != null) {
                                    view.loadUrl(homeUrl);
                                }
                            }
                        });
                        noInternetDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        noInternetDialogBuilder.create().show();
                    }
                }
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the refresh item undo what onPageStarted set up.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies from the finished load to storage; this relies on
            // CookieSyncManager.createInstance having run in onCreate.
            CookieSyncManager.getInstance().sync();

            // After the blank page from a load error, the history is cleared, so the back key no
            // longer walks into earlier pages and falls through to the activity instead.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Returning true reports the crash as handled, so the app process is not terminated; the
         * WebView is destroyed and the field set to null, and later null checks then skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the blank page from the error path never replaces the
            // page that refresh and Retry reload.
            if (!url.equals("about:blank")) {
                homeUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Both error overloads pass the failing URL to handleError, which decides whether it
         * matters.
         */
        @Override
        public void onReceivedError(WebView view, int i, String s, String url) {
            handleError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String url = request.getUrl().toString();
            handleError(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: nothing is loaded and lastUrl records the value as
            // it is.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
    }


    /**
     * Accepts a URL only if it starts with base and its decoded path has no ".." segment,
     * splitting on both slash and backslash. For example, base plus "/../other.html" yields a path
     * containing "..", so the check fails and onCreate loads the default content instead.
     */
    private static boolean isWithinAssetBase(String url, String base) {
        if (!url.startsWith(base)) return false;
        String path = Uri.parse(url).getPath();
        if (path == null) return false;
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) return false;
        }
        return true;
    }

    /**
     * The analytics title is the same string resource that onCreate uses for the toolbar title.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446938_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // -1 means no theme has been chosen yet, so the resolver supplies one on first creation.
        if (theme == -1) {
            theme = ThemeResolver.getThemeResId(this);
        }

        setToolbarTitle(R.string.Website446938_activity_title);

        // Must come before every CookieSyncManager.getInstance() call in onPageFinished, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // getInstance returns the process-wide singleton, so fetching it again yields the same
        // manager.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptFileSchemeCookies(true);

        // These two settings exist only from API 21, so both calls are gated together.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(2);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives pinch zoom, overview fitting and wide viewport together, while the
        // on-screen zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with its MIME type; if no app
        // can, the URL is opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website446938_webview_content));
            }
        } else {
            String assetBase = "file:///android_asset/Website446938";
            String assetUrl = assetBase + navigationPage;
            // Paths that step out of the asset folder fall back to the default content.
            if (isWithinAssetBase(assetUrl, assetBase)) {
                webView.loadUrl(assetUrl);
            } else {
                webView.loadUrl(getString(R.string.Website446938_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * The menu may be built after a load has already started, so the refresh item is put into its
     * loading state here when needed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * The WebView is destroyed before super.onDestroy, and the field is set to null so later
     * callbacks find no view.
     */
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back steps through WebView history first; only when there is no history does the key reach
     * the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh loads homeUrl rather than calling reload, so while the WebView shows about:blank
     * after an error, the failed page is fetched again. reload is used only before any page has
     * started loading.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (homeUrl != null) {
                    webView.loadUrl(homeUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing pauses the WebView through reflection, stops cookie syncing and clears resumed;
     * onResume reverses all three.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Geolocation prompt waiting for the answer to permission request code 1; ChromeClient sets it
     * and onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive with no prompt waiting, go to
        // the base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // An empty result array counts as denied; otherwise every requested permission must be
        // granted. For example, fine location granted with coarse denied gives false.
        if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * The saved WebView history is restored in onCreate when no navigation page extra is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
