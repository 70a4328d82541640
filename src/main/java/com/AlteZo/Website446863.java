/*
 * Hosts one web page in a WebView with a refresh menu item, and hands special links to other apps.
 * onCreate configures the view, cookies and downloads, then picks the first page: an asset path
 * from the launch intent, saved state, or a configured URL. PageClient intercepts each navigation
 * and tracks the last URL, and on a failed main-page load it blanks the page and offers a retry
 * dialog. ChromeClient grows storage quotas and turns WebView geolocation prompts into runtime
 * permission requests, keeping the pending callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the view and cookie
 * syncing, and set the resumed flag that the error dialog checks.
 */
package com.AlteZo;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Website446863 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance of this activity; isParentReachable passes it the "material" key.
     */
    private static AndromoActivity.AndromoHelper featureChecker = new AndromoActivity.AndromoHelper();

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means the theme resource has not been resolved yet, so onCreate resolves it at most once
     * per instance.
     */
    int contentMode = -1;
    /**
     * URL of the last main page that started loading, never about:blank; refresh and the retry
     * dialog reload it.
     */
    private String currentUrl;
    private int requestId = -1;
    /**
     * True between onResume and onPause, and handleLoadError only builds its dialog while this is
     * true.
     */
    private boolean resumed;
    /**
     * Changes how handleUri routes sms links and ordinary non-web links.
     */
    private boolean useExternalApps = false;
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and how ChromeClient answers location prompts.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation request. It is set before asking the user, and
     * onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring failures.
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // A name that WebView does not expose publicly throws NoSuchMethodException here,
                // so the call becomes a no-op.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Expanded while a page loads and collapsed in onPageFinished. Before the options menu exists,
     * refreshItem is null and nothing happens.
     */
    protected final void showRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446863_activity_title);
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
        // Class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only resolved when nothing set contentMode before onCreate.
        if (this.contentMode == -1) {
            this.contentMode = ThemeResolver.getThemeResId(this);
        }
        setToolbarTitle(R.string.Website446863_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mode 2 is MIXED_CONTENT_COMPATIBILITY_MODE. The mixed-content mode and third-party
            // cookie calls exist only from API 21.
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One zoomEnabled flag drives all five zoom and viewport settings, and the on-screen
        // buttons stay hidden even when zoom is enabled.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The download is offered to any app that views this URL and MIME type. If none is
                // installed, IntentUtils.openUrl gets the URL instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website446863.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Website446863.this.webView.getContext(), url);
                }
            }
        });
        String str = "";
        Intent intent = getIntent();
        if (intent != null) {
            str = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        }
        if (str == null || str.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Website446863_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Website446863".concat(String.valueOf(str)));
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad slot is filled again in onDelayedAdLoad.
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may start loading before the menu is built, so the item is expanded here to match
        // pageLoading.
        if (this.pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The view is destroyed before super, and nulling the field makes the null checks in
        // refresh, back and pause skip it afterwards.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. Back steps through WebView history first and falls to the
        // default behaviour only when there is no history or no view.
        if (keyCode != 4 || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Loading currentUrl rather than calling reload() returns to the failed page even when
            // the view is showing the about:blank placeholder.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        // Cookie syncing is stopped while paused and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here, and every other
        // result goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Permission is granted only if the array is non-empty and every entry is 0
        // (PERMISSION_GRANTED). {0, 0} gives true, {0, -1} stops at index 1 with false, and an
        // empty array, as from a cancelled request, gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            int index = 0;
            while (true) {
                if (index >= grantResults.length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != 0) {
                    break;
                } else {
                    index++;
                }
            }
        }
        // The last argument false tells WebView not to remember the decision, so the site may
        // prompt again.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Cleared so that a later result cannot answer a callback that was already used.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Saves the WebView's back/forward history, which onCreate restores when no navigation
            // extra is given.
            this.webView.saveState(bundle);
        }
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
     * Decides for each navigation whether the WebView loads it or another app gets it, and turns
     * failed main-page loads into a retry prompt.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL that was loaded or handed off. An about:blank navigation replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI first, so an about:blank replay can find it. Any launch failure shows
         * the toast unless messageId is 0, and returns false.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Website446863.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Website446863.this.getApplicationContext(), messageId, 0).show();
                }
                return false;
            }
        }

        /**
         * Unlike startActivityWithFallback, a failure here always shows the generic no-app
         * message.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Website446863.this.startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Website446863.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        /**
         * Follows the shouldOverrideUrlLoading contract: true means the WebView must not load the
         * URI, false lets it load. The checks run in order, so app URIs win over scheme matches,
         * and only the final branches can return false.
         */
        private boolean handleUri(final WebView webView, Uri uri) {
            boolean isExternalScheme;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website446863.this, uri)) {
                    Toast.makeText(Website446863.this.getApplicationContext(), Website446863.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), 0).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startActivityWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website446863.this.useExternalApps && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startActivityForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website446863.this.useExternalApps) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website446863.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    Context applicationContext;
                    Website446863 webview446863;
                    Object[] objArr;
                    if (UriUtils.isWebUri(uri)) {
                        applicationContext = Website446863.this.getApplicationContext();
                        webview446863 = Website446863.this;
                        objArr = new Object[]{UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))};
                    } else if (externalUri != null) {
                        Toast.makeText(Website446863.this.getApplicationContext(), Website446863.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(externalUri)}), 0).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        applicationContext = Website446863.this.getApplicationContext();
                        webview446863 = Website446863.this;
                        objArr = new Object[]{UriUtils.getDisplayUrl(uri)};
                    }
                    Toast.makeText(applicationContext, webview446863.getString(R.string.failed_to_open_url, objArr), 0).show();
                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // An about:blank navigation is replaced by a replay of lastUrl: a link to another
                // app is sent back through handleUri, and anything else is loaded in the view.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // These are the schemes that the branches above hand to other apps.
                        isExternalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    } else {
                        isExternalScheme = false;
                    }
                    if (isExternalScheme) {
                        handleUri(webView, lastUri);
                    } else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Only failures of the current main page act. Failures whose URL differs from currentUrl,
         * such as sub-resources, are ignored.
         */
        private void handleLoadError(final WebView webView, String failingUrl) {
            if (Website446863.this.currentUrl != null && Website446863.this.currentUrl.equals(failingUrl)) {
                // Replacing the page with about:blank hides the WebView's own error page.
                webView.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing.
                if (Website446863.this.resumed && !Website446863.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446863.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // currentUrl is read when Retry is tapped, not when the dialog is
                            // shown.
                            if (Website446863.this.currentUrl != null) {
                                webView.loadUrl(Website446863.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading state and collapses the refresh item that onPageStarted expanded.
            Website446863.this.pageLoading = false;
            if (Website446863.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website446863.this.refreshItem);
            }
            // Writes the cookies collected during the load to storage.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the placeholder page leaves canGoBack false, so the back key
            // cannot return to the page behind it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Skipping about:blank keeps refresh and retry aimed at the real page after an error.
            if (!url.equals("about:blank")) {
                Website446863.this.currentUrl = url;
            }
            Website446863.this.pageLoading = true;
            Website446863.this.showRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            int errorCode = webResourceError.getErrorCode();
            // Both onReceivedError overloads send the failing URL to the same handler.
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Returning true tells WebView the app handled the render crash. The dead view is
            // destroyed and nulled so that the null checks elsewhere skip it.
            if (Website446863.this.webView != null) {
                Website446863.this.webView.destroy();
                Website446863.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // The newer overload passes the request's URI straight to handleUri.
            return handleUri(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked by returning true, and is still recorded as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUri(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        private PageClient() {
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size: an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With the flag off, every prompt is refused at once without remembering the answer.
            if (Website446863.this.geolocationEnabled) {
                // If either location permission is missing, the callback and origin are stored for
                // the permission result or the rationale dialog to answer.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website446863.this, "android.permission.ACCESS_FINE_LOCATION") != 0 || android.support.v4.content.ContextCompat.checkSelfPermission(Website446863.this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    Website446863.this.geoCallback = callback;
                    Website446863.this.geoOrigin = origin;
                    // When the system asks for a rationale, a dialog is shown first. OK requests
                    // the permissions, while Cancel or dismissing the dialog refuses the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website446863.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website446863.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String string = Website446863.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE, and any other
                                // button value does nothing.
                                switch (which) {
                                    case -2:
                                        Website446863.this.geoCallback.invoke(Website446863.this.geoOrigin, false, false);
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Website446863.this, Website446863.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website446863.this).setMessage(string).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Website446863.this.geoCallback.invoke(Website446863.this.geoOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                    // No rationale is needed, so the request goes straight out, and the result
                    // arrives in onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Website446863.this, Website446863.locationPermissions, 1);
                } else {
                    // Both permissions are already held, so the origin is allowed at once without
                    // remembering the answer.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        private ChromeClient() {
        }
    }
}
