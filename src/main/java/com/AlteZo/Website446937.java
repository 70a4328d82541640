/*
 * Shows web content in a WebView, loading a bundled asset page named by the launching intent, else
 * a saved WebView state, else a default URL from resources. A chrome client grows web database
 * quotas and answers geolocation prompts, which may need runtime location permissions; the pending
 * callback and origin wait in fields until onRequestPermissionsResult answers them. A page client
 * tracks the current and last URL, drives the refresh item's action view while a page loads,
 * offers a retry dialog when the current page fails, and routes links by scheme to dialer, SMS,
 * mail, map, store, video or outside apps, leaving other links to the WebView. Lifecycle callbacks
 * pause and resume the WebView and cookie syncing, save its state and destroy it on exit.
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
import android.view.MenuInflater;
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

public class Website446937 extends AndromoActivity {

    /**
     * Assigned in onCreate and set back to null in onDestroy or after the renderer process dies,
     * so the lifecycle and menu handlers check it for null before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so page callbacks that arrive earlier only record
     * pageLoading and the menu applies that state when it is built.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme resource id only while it still
     * holds -1.
     */
    int windowColor = -1;
    /**
     * Last non-blank URL whose load started; refresh reloads it, and handleLoadError reacts only
     * to failures of exactly this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog for a failed page is shown only while it
     * is true.
     */
    private boolean isResumed;
    private int lastRequestCode = -1;
    /**
     * When true, SMS links skip the in-app launch path and any non-web URI not caught by the
     * earlier scheme checks is converted and opened outside the WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item if a load is already running when the menu is built.
     */
    private boolean pageLoading = false;
    /**
     * When false, the WebView geolocation setting stays off and every page location prompt is
     * denied at once, without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Both location permissions are asked for together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Pending geolocation answer for a page, held with its origin while a rationale dialog or
     * runtime permission request is outstanding.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper();

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method, an
     * access failure or an exception thrown by the method is swallowed, and nothing happens when
     * webView is null.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ignored) {}
            catch (IllegalAccessException ignored) {}
            catch (InvocationTargetException ignored) {}
        }
    }

    /**
     * Expands the refresh item's action view to mark a load in progress; onPageFinished collapses
     * it again. Does nothing before the options menu exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446937_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
        super.onCreate(savedInstanceState);

        if (windowColor == -1) {
            // determine the window color
            windowColor = ThemeResolver.getThemeResId(this);
        }

        // Set the toolbar title
        setToolbarTitle(R.string.Website446937_activity_title);

        // The cookie sync manager has to exist before onResume and onPause call its getInstance,
        // so it is created before anything else uses it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        // The chrome client handles database quota and geolocation prompts; the page client set
        // below handles navigation, loading state and errors.
        ChromeClient wvcc = new ChromeClient();
        webView.setWebChromeClient(wvcc);

        // Geolocation is switched on in settings only when the flag is set; the chrome client
        // checks the same flag before answering a prompt.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        // enable javascript and databases for this WebView
        webView.getSettings().setJavaScriptEnabled(true);
        // Script may open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // Web databases and DOM storage are on; database quota growth is answered by the chrome
        // client, and database files go under this package's private data directory.
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // allow mixing content from https sites with http sites
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // allow third party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // enable plugins for this WebView
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // enable zoom for this WebView
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);

        // On-screen zoom buttons stay hidden even when built-in zoom is on, leaving pinch zoom as
        // the only control.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(this.zoomEnabled);
        // With zoom on, the page is laid out with a wide viewport and first shown zoomed out to
        // fit its width.
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // handle downloads
        webView.setDownloadListener(new DownloadListener() {
            // The WebView does not download itself: the URL goes to whatever app can view it with
            // its MIME type, and when none is found it is passed to IntentUtils.openUrl instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // load the requested navigation page if this activity is opened from a Navigation activity, otherwise load default
        String navPage = "";
        Intent callingIntent = this.getIntent();
        if (callingIntent != null) {
            navPage = callingIntent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        }
        // A null or empty extra falls through to the saved WebView state, and with no saved state
        // to the default content string.
        if ((navPage != null) && (! navPage.equals(""))) {
            String urlLink = "file:///android_asset/Website446937" + navPage;
            webView.loadUrl(urlLink);
        }
        else {
            // if no saved instance, then start with default web page or webview content if available
            if (savedInstanceState != null) {
                // reload the existing webview content
                webView.restoreState(savedInstanceState);
            }
            else {
                // The default content resource is loaded as a URL.
                webView.loadUrl(this.getString(R.string.Website446937_webview_content));
            }
        }

        // load the ad into the content ad layout
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // The menu may be built after a page has already started loading, so the current
        // pageLoading state is applied here.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // reload the ad into the content ad layout
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the base class runs and the field is cleared, so any
        // later callback sees null rather than a destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history; only when there is none, or the WebView is gone,
        // does the key reach the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh reloads currentUrl rather than the WebView's own URL, so after an error replaced
        // the page with about:blank it returns to the failed page; with no current URL yet it
        // falls back to reload(). The item counts as handled even when the WebView is gone.
        if (itemId == R.id.refresh) {
            if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
				return true;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView, stopping cookie sync and clearing isResumed mean a load error while
        // hidden blanks the page but opens no dialog.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    /**
     * Answers the geolocation prompt stored by the chrome client. Any other request code, or no
     * pending callback, goes to the base class. Location is granted only when at least one result
     * came back and each is PERMISSION_GRANTED; an empty result array counts as denied. The false
     * last argument tells the WebView not to retain the decision.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if ((requestCode != 1) || (this.locationCallback == null) || (this.locationOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean permissionGranted = false;
        if (grantResults.length > 0) {
            permissionGranted = true;
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
        }
        this.locationCallback.invoke(this.locationOrigin, permissionGranted, false);
        // Both fields are cleared so the next prompt starts from a fresh callback.
        this.locationCallback = null;
        this.locationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView resumes and cookie syncing restarts; from then on a failed current page may
        // show the retry dialog again.
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current webview content
        if (webView != null) {
            // The saved history is what onCreate restores when no navigation page was requested.
            webView.saveState(outState);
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


    //--------------------------------------------------------------------------------------------------------------
    // common webpage stuff
    //--------------------------------------------------------------------------------------------------------------
    final class ChromeClient extends WebChromeClient {
        /**
         * Grants twice the size the page estimates, whatever the current or total use: an estimate
         * of 5 MB becomes a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * Resolves a page's location request in one of four ways: deny at once when geolocation is
         * off, grant when both location permissions are already held, show a rationale dialog
         * first, or request the permissions directly. The last two leave the answer to later code.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!Website446937.this.geolocationEnabled) {
                // deny location permission request
                callback.invoke(origin, false, false);
                return;
            }

            // check whether location permissions are available
            if ((ContextCompat.checkSelfPermission(Website446937.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(Website446937.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // grant location permission
                callback.invoke(origin, true, false);
                return;
            }

            // store the callback for use after the permissions are granted
            Website446937.this.locationCallback = callback;
            // Stored before any dialog or request is shown, because the answer arrives later in
            // the dialog listeners or in onRequestPermissionsResult.
            Website446937.this.locationOrigin = origin;

            // check whether we need to display a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website446937.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Website446937.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // show message to explain why the permission is required
                String message = Website446937.this.getString(R.string.location_permission_request);
                // OK goes on to the system permission request under code 1; Cancel denies the page
                // at once without asking the system.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website446937.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Website446937.this.locationCallback.invoke(Website446937.this.locationOrigin, false, false);
                            break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch also denies the page.
                DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Website446937.this.locationCallback.invoke(Website446937.this.locationOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website446937.this);
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(android.R.string.ok, dialogClickListener);
                dialogBuilder.setNegativeButton(android.R.string.cancel, dialogClickListener);
                dialogBuilder.setOnCancelListener(onDialogCancel);
                dialogBuilder.create().show();
                return;
            }

            // no rationale, request the permission
            ActivityCompat.requestPermissions(Website446937.this, locationPermissions, 1);
        }
    }

    /**
     * Tracks page loads and routes link clicks; lastUrl holds the last URL this client let through
     * or launched, and is used to recover when a navigation lands on about:blank.
     */
    private final class PageClient extends WebViewClient {

        /**
         * Starts empty; handleUrl and the launch helpers update it before starting an intent, so
         * it names the link even when the launch fails.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView wv, String url) {
            // called for every file loaded in page
        }

        /**
         * Only failures of the page in currentUrl count; errors for other URLs are ignored. The
         * page is blanked first, which onPageFinished turns into a history clear, then a retry
         * dialog is offered if the activity is resumed and not finishing. Retry reloads
         * currentUrl, which the blank load leaves unchanged.
         */
        private void handleLoadError(final WebView wv, String failingUrl) {
            // check whether a browser error occurred for the current page
            if ((Website446937.this.currentUrl == null) || (! Website446937.this.currentUrl.equals(failingUrl))) {
                return;
            }

            // clear any content from the webview
            wv.loadUrl("about:blank");

            // show a dialog to retry loading the current page only if this activity is still visible
            if (Website446937.this.isResumed == false) {
                return;
            }
            if (Website446937.this.isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website446937.this);
            dialogBuilder.setTitle("No Internet connection");
            dialogBuilder.setMessage("Please check your connection and try again.");
            dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (Website446937.this.currentUrl != null) {
                        wv.loadUrl(Website446937.this.currentUrl);
                    }
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.create().show();
        }

        @Override
        public void onPageFinished(WebView wv, String url) {
            // Ends the loading state begun in onPageStarted and flushes cookies. When the finished
            // page is about:blank, the history is cleared, so back no longer walks to earlier
            // pages and leaves the screen instead.
            Website446937.this.pageLoading = false;
            if (Website446937.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website446937.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // check whether to clear the history
            if (url.equals("about:blank")) {
                wv.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView wv, String url, Bitmap icon) {
            // called once for each page load
            if (!url.equals("about:blank")) {
                // about:blank is skipped so currentUrl keeps the real page an error blanked, which
                // refresh and Retry then reload.
                Website446937.this.currentUrl = url;
            }
            Website446937.this.pageLoading = true;
            Website446937.this.updateRefreshItem();
        }

        /**
         * Notify the host application of a resource request and allow the
         * application to return the data.  If the return value is null, the WebView
         * will continue to load the resource as usual.  Otherwise, the return
         * response and data will be used.  NOTE: This method is called on a thread
         * other than the UI thread so clients should exercise caution
         * when accessing private data or the view system.
         *
         * @param view the WebView requesting the resource
         * @param url  the raw url being requested
         * @return a WebResponse containing the response information or null if the
         * WebView should load the resource itself
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Report an error to the host application. These errors are unrecoverable
         * (i.e. the main resource is unavailable). The errorCode parameter
         * corresponds to one of the ERROR_* constants.
         *
         * @param view        The WebView that is initiating the callback.
         * @param errorCode   The error code corresponding to an ERROR_* value.
         * @param description A String describing the error.
         * @param failingUrl  The url that failed to load.
         */
        public void onReceivedError(final android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; passes the failing URL to the shared handler, which ignores it
            // unless it is the current page.
            this.handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This form can report failures for any resource of the page; passing the request URL
            // as a string lets handleLoadError drop those by comparing against currentUrl.
            this.handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer died cannot be reused, so it is destroyed and the field
            // cleared; returning true keeps the app process running, and the null checks elsewhere
            // then skip the view.
            if (Website446937.this.webView != null) {
                // WebView renderer process has crashed
                Website446937.this.webView.destroy();
                Website446937.this.webView = null;
            }

            // tell Android we handled this so the app won't crash
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both the request form and the string form end in handleUrl, so scheme routing lives
            // in one place.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            // use this to override the URL to open - parse the URL to check for known protocols
            if ((url == null) || (url.equals(""))) {
                // A null or empty URL is consumed: the load is cancelled and lastUrl records it.
                this.lastUrl = url;
                return true;
            }

            // process URI scheme and open the URI correctly
            Uri uri = Uri.parse(url);
            return this.handleUrl(wv, uri);
        }

        /**
         * Returns true when the WebView must not load the URI itself, because an app launch was
         * attempted or the WebView was redirected. Checks run in order: app URIs, tel, sms and
         * smsto unless external handling is on, mailto, geo, market, vnd.youtube, then the
         * external-handler branch, the bundled webkit page and about:blank recovery; anything left
         * loads in place.
         */
        private boolean handleUrl(WebView wv, Uri uri) {
            String uriScheme = uri.getScheme();
            String uriStr = uri.toString();
            Uri intentUri = null;
            String intentStr = null;

            if (UriUtils.isAppUri(uri)) {
                // handle custom scheme
                if (!IntentUtils.openAppUri(Website446937.this, uri)) {
                    // When no app accepts the custom URI, a toast shows its display form; the link
                    // is consumed either way.
                    String displayUrl = UriUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(uriScheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; the URI is rebuilt through IntentFactory.buildUri before launch.
                this.launchActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With external handling off, SMS links go through launchIntent with the scheme name;
            // with it on they fall to the external-handler branch below.
            if (! Website446937.this.useExternalHandler && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                this.launchIntent(IntentFactory.buildUri(uri, 5432), uriScheme);
                return true;
            }
            // mailto, geo, market and vnd.youtube each open ACTION_VIEW on the rebuilt URI and
            // show their own toast when no app takes it.
            if ("mailto".equals(uriScheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(uriScheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(uriScheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(uriScheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode only web URIs stay in the WebView; any other is converted by
            // IntentFactory.toExternalUri and opened outside, and a missing app shows a toast but
            // still consumes the link.
            if (Website446937.this.useExternalHandler) {
                try {
                    // A web URI is left for the WebView to load
                    // itself.
                    if (UriUtils.isWebUri(uri) == true) {
                        this.lastUrl = uriStr;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentStr = intentUri.toString();

                    try {
                        IntentUtils.openUrl(wv.getContext(), intentStr);

                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = intentStr;
                    return true;
                }
                catch (Exception e) {
                    // Any other failure picks the display URL for its toast: the formatted
                    // original for web URIs, the converted URI if conversion got that far, else
                    // the original. The link is consumed in every case.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (intentUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentStr;
                            return true;
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = uriStr;
                    return true;
                }
            }

            // This bundled page loads in place and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(uriStr)) {
                // let the WebView load this page itself
                return false;
            }

            // check whether to load existing URL (e.g. if an app or redirect opens a blank page)
            if ("about:blank".equalsIgnoreCase(uriStr)) {
                // check whether the last URL was a custom scheme
                boolean customScheme = false;
                // A blank page after a custom-scheme link is never shown: with lastUrl "tel:123"
                // the scheme is tel, so handleUrl runs again on it and reopens the dialer;
                // otherwise the WebView reloads lastUrl. Either way the blank load itself is
                // cancelled.
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String scheme = lastUri.getScheme();
                    if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
                            || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        customScheme = true;
                    }
                }

                // handle custom schemes separately, otherwise reload the last URL
                if (customScheme == true) {
                    this.handleUrl(wv, lastUri);
                }
                else {
                    wv.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URI, such as an http link with external handling off, becomes lastUrl and
            // loads in the WebView.
            this.lastUrl = uriStr;
            return false;
        }

        /**
         * Records the URI, then starts the intent that IntentUtils.createIntent builds from the
         * URI and the scheme name passed as originalUriStr; any exception, including a missing
         * app, becomes a toast and a false result, while handleUrl returns true either way.
         */
        private boolean launchIntent(Uri originalUri, String originalUriStr) {
            // launch a smsto/sms scheme intent with passed Uri
            this.lastUrl = originalUri.toString();
            try {
                Intent intent = IntentUtils.createIntent(originalUri, originalUriStr);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Records the URI before launching so an about:blank that follows can replay it; any
         * exception shows the given toast, skipped when the message id is 0, and yields false.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessage) {
            // launch an intent with passed action and Uri
            Intent i;
            this.lastUrl = uri.toString();
            try {
                i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
