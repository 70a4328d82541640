/*
 * Hosts one WebView screen that loads either a bundled asset page or a configured start URL, and
 * routes tapped links by scheme either to other apps or back into the WebView. onCreate sets up
 * WebView settings, cookies, download handling, the start page and a content ad. The lifecycle
 * overrides pause and resume the WebView and cookie syncing, save and restore its state, and
 * destroy it. LinkWebViewClient keeps currentUrl, its own lastUrl and the pageLoading flag, which
 * drives the refresh menu item. ChromeClient grants location at once or asks for it, parking the
 * WebView callback and origin in geoCallback and geoOrigin until a dialog choice or
 * onRequestPermissionsResult settles it.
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
import java.lang.reflect.Method;

public class Website446955 extends AndromoActivity {
    /**
     * Requested together with request code 1; onRequestPermissionsResult allows location only if
     * every entry comes back granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so every instance shares one helper; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Last non-blank URL passed to onPageStarted. Refresh and the error dialog's Retry reload it,
     * and reportLoadError reacts only to failures of exactly this URL.
     */
    private String currentUrl;
    /**
     * True from onResume until onPause; the connection error dialog is shown only while this is
     * true.
     */
    private boolean resumed = false;
    /**
     * -1 means unresolved; onCreate fills it from ThemeResolver only while it still holds -1.
     */
    int configId = -1;
    private int pendingIndex = -1;
    /**
     * Selects how handleUrlOverride treats sms/smsto and other non-web links: when false, sms goes
     * through openExternalUri; when true, those links go to the generic hand-off branch.
     */
    private boolean nativeIntents = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in mid-load can still
     * show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives zoom controls, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer: set together with geoOrigin when a permission request starts,
     * and both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446955_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Loading is shown by expanding the refresh item's action view, and onPageFinished collapses
     * it; before the menu exists this does nothing.
     */
    protected final void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        // A null webView, for example after onRenderProcessGone, makes this a no-op. Lookup or
        // call failures, including exceptions thrown inside the method, are swallowed so onPause
        // and onResume carry on.
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName, new Class[0]);
                method.invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolve the theme only if nothing has set configId yet.
        if (this.configId == -1) {
            this.configId = ThemeResolver.getThemeResId(this);
        }
        setToolbarTitle(R.string.Website446955_activity_title);
        // onPause, onResume and onPageFinished call CookieSyncManager.getInstance(), so the
        // instance is created here before any of them runs.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name; for package "a.b" this is /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        // Cookies are accepted for file: URLs as well, so asset pages can use them; the bare
        // getInstance() call above discards its result.
        CookieManager.setAcceptFileSchemeCookies(true);
        // API 21 and up only: mode 2 is the mixed-content compatibility mode, and third-party
        // cookies are allowed for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom is on but the on-screen buttons are hidden, so pinch zoom works without
        // zoom buttons.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to any app that can VIEW the URL with its MIME type; if none exists,
        // IntentUtils.openUrl gets the bare URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website446955.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Website446955.this.webView.getContext(), url);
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
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website446955_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Website446955".concat(String.valueOf(navigationPage));
            // An extra such as "/../x" yields a path with a ".." segment and falls back to the
            // configured URL instead.
            if (isWithinAssetFolder(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Website446955_webview_content));
            }
        }
        // The content ad is requested here and again from onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    // Checks that an asset URL has no parent-directory segments in its decoded path
    private static boolean isWithinAssetFolder(String url) {
        // getPath returns the decoded path, and a null path is rejected. Backslashes are turned
        // into slashes and segments are trimmed, so "\..\" and " .. " are caught too. For
        // /android_asset/Website446955/../x the fourth segment is ".." and the result is false.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so updateRefreshItem and onPageFinished can reach it. If a load began
        // before the menu existed, onPageStarted could not expand it, so it is expanded here.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Destroy and null the WebView so that later callbacks guarded by null checks skip it.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key: while the WebView has back history it steps back inside the
        // page, otherwise default back handling runs.
        if (keyCode != 4 || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (this.webView != null) {
                // currentUrl is preferred because after a load error the WebView shows
                // about:blank, and a plain reload would reload only that blank page.
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause the WebView, stop cookie syncing and mark the activity not resumed, which
        // suppresses the error dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; anything else
        // goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only when every requested permission was granted
        boolean allow = grantResults.length > 0;
        int count = grantResults.length;
        int index = 0;
        // The loop stops at the first result that is not 0 (granted). {0, 0} allows, {0, -1}
        // denies, and an empty array denies because allow starts false.
        while (true) {
            if (index >= count) {
                break;
            }
            int result = grantResults[index];
            if (result == 0) {
                index++;
            } else {
                allow = false;
                break;
            }
        }
        // Answer the WebView with retain false so the page is asked again next time, then clear
        // the pending pair so a stray result cannot answer twice.
        this.geoCallback.invoke(this.geoOrigin, allow, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Mirror of onPause: resume the WebView, restart cookie syncing and allow error dialogs
        // again.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // onCreate restores this state only when no navigation extra is given.
            this.webView.saveState(outState);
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
     * Decides for each navigation whether the WebView loads it or the link is handed off, and
     * reports load errors and page start and finish to the activity. lastUrl holds the last link
     * handled and is what the about:blank branch re-sends.
     */
    final class LinkWebViewClient extends WebViewClient {
        String lastUrl = "";

        LinkWebViewClient() {
        }

        /**
         * lastUrl is recorded before trying. Returns true if the activity started; on any
         * exception it shows the toast unless the message id is 0, and returns false. The scheme
         * branches return true either way.
         */
        private boolean launchIntentAction(String intentAction, Uri uri, int toastFailureMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                Website446955.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastFailureMessageId != 0) {
                    Toast.makeText(Website446955.this.getApplicationContext(), toastFailureMessageId, 0).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentAction, but IntentUtils.createIntent builds the intent from the URI and
         * scheme, and a failure always shows the generic "no app" toast.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Website446955.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website446955.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is blocked by returning true, and is recorded as lastUrl.
            if (urlString != null && !urlString.equals("")) {
                return handleUrlOverride(view, Uri.parse(urlString));
            }
            this.lastUrl = urlString;
            return true;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload receives a Uri directly; both overloads share handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in a fixed order:
         * app URIs, tel, sms/smsto (only with nativeIntents off), mailto, geo, market,
         * vnd.youtube, then the nativeIntents hand-off, then the webkit asset URL, about:blank,
         * and finally a normal WebView load.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website446955.this, uri)) {
                    Toast.makeText(Website446955.this.getApplicationContext(), Website446955.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), 0).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer with DIAL, so the user still confirms the call,
                // after UriUtils.getDialUri and IntentFactory.buildUri rewrite the URI.
                launchIntentAction("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With nativeIntents on, sms links skip this branch and reach the generic hand-off
            // below.
            if (!Website446955.this.nativeIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs still load in the WebView. Any other URI is converted by
            // IntentFactory.toExternalUri and opened with IntentUtils.openUrl; a missing app only
            // shows a toast, and the link still counts as handled.
            if (Website446955.this.nativeIntents) {
                String launchUrl = null;
                Uri launchUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    launchUri = IntentFactory.toExternalUri(uri);
                    launchUrl = launchUri.toString();
                    try {
                        Context wv = view.getContext();
                        IntentUtils.openUrl(wv, launchUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website446955.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                    }
                    this.lastUrl = launchUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Context applicationContext = Website446955.this.getApplicationContext();
                        Website446955 activity = Website446955.this;
                        Object[] formatArgs = new Object[1];
                        formatArgs[0] = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
                        Toast.makeText(applicationContext, activity.getString(R.string.failed_to_open_url, formatArgs), 0).show();
                    } else if (launchUri != null) {
                        Toast.makeText(Website446955.this.getApplicationContext(), Website446955.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(launchUri)}), 0).show();
                        this.lastUrl = launchUrl;
                        return true;
                    } else {
                        Context applicationContext = Website446955.this.getApplicationContext();
                        Website446955 activity = Website446955.this;
                        Object[] formatArgs = new Object[1];
                        formatArgs[0] = UriUtils.getDisplayUrl(uri);
                        Toast.makeText(applicationContext, activity.getString(R.string.failed_to_open_url, formatArgs), 0).show();
                    }
                    this.lastUrl = urlString;
                    return true;
                }
            }
            // That exact asset URL is let through to load in the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-dispatch the link that led to the blank page
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean intercept = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        intercept = true;
                    }
                }
                if (intercept) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Ordinary links are recorded and left to the WebView.
            this.lastUrl = urlString;
            return false;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both onReceivedError overloads pass only the failing URL on to reportLoadError.
            String failingUrl = request.getUrl().toString();
            reportLoadError(view, failingUrl);
        }

        /**
         * Failures of other resources or frames do not match currentUrl and are ignored. For the
         * main page, the view is replaced by about:blank and a dialog offers Retry, but only while
         * resumed and not finishing. Retry works because onPageStarted never stores about:blank,
         * so currentUrl still holds the failing URL.
         */
        private void reportLoadError(final WebView view, String failingUrl) {
            if (Website446955.this.currentUrl != null && Website446955.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Website446955.this.resumed && !Website446955.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446955.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl is read at click time, not when the dialog was built.
                            if (Website446955.this.currentUrl != null) {
                                view.loadUrl(Website446955.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            reportLoadError(view, failingUrl);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so refresh and Retry aim at the last real page.
            if (!url.equals("about:blank")) {
                Website446955.this.currentUrl = url;
            }
            Website446955.this.pageLoading = true;
            Website446955.this.updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clear the loading state and collapse the refresh item, then flush cookies to
            // storage.
            Website446955.this.pageLoading = false;
            if (Website446955.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website446955.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history at the blank error page means canGoBack turns false, so the back
            // key then leaves the screen instead of stepping back through older pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the crash was handled, so the app process keeps
            // running. The dead WebView is destroyed and nulled so null-checked callers skip it;
            // the screen has no working WebView afterwards.
            if (Website446955.this.webView != null) {
                Website446955.this.webView.destroy();
                Website446955.this.webView = null;
            }
            return true;
        }
    }

    /**
     * Handles web storage quota and geolocation prompts for the page.
     */
    final class ChromeClient extends WebChromeClient {
        ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // If both location permissions are already held, the request is granted at once.
            // Otherwise the callback is parked and either an explanation dialog is shown first or
            // the permissions are requested directly, and the answer arrives in
            // onRequestPermissionsResult with code 1.
            if (Website446955.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website446955.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Website446955.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Website446955.this.geoCallback = callback;
                Website446955.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website446955.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website446955.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Website446955.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // -2 is the negative button and denies at once; -1 is the positive
                            // button and starts the permission request.
                            switch (which) {
                                case -2:
                                    Website446955.this.geoCallback.invoke(Website446955.this.geoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Website446955.this, Website446955.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, for example with back, denies just as the
                            // negative button does.
                            Website446955.this.geoCallback.invoke(Website446955.this.geoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446955.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Website446955.this, Website446955.locationPermissions, 1);
                return;
            }
            // With geolocation disabled, every prompt is denied without being retained.
            callback.invoke(origin, false, false);
        }
    }
}
