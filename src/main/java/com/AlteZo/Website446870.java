/*
 * Hosts a WebView inside a toolbar activity. On creation it loads one of three things: a bundled
 * asset page named by an intent extra, a saved WebView state, or a configured content URL.
 * NavigationClient decides for each navigation whether the WebView loads it or whether it goes to
 * another app such as a dialer, SMS, email, maps, store or video app, or to the default viewer
 * when externalHandling is on. It records the URL it last handled in lastUrl, so that a later
 * about:blank navigation can return to it. ChromeClient answers geolocation prompts by checking
 * runtime location permissions; when they are missing it keeps the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until a dialog or onRequestPermissionsResult settles it.
 * Page start and finish events toggle pageLoading and the refresh item's action view, and the
 * lifecycle methods forward pause and resume to the WebView and cookie sync and destroy the
 * WebView.
 */
package com.AlteZo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class Website446870 extends AndromoActivity {

	/**
	 * Request code passed to both requestPermissions calls; onRequestPermissionsResult matches it
	 * to route the answer to the pending geolocation callback.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	/**
	 * Both location permissions are always requested together, and the prompt is granted only when
	 * every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so it is shared by all instances; it is used only by isParentReachable with the
	 * "material" key.
	 */
	private static AndromoActivity.AndromoHelper reachabilityChecker = new AndromoActivity.AndromoHelper();
	/**
	 * Null before onCreate, after onDestroy and after a render process crash, which is why the
	 * menu, key, save and lifecycle paths check it first.
	 */
	WebView webView;
	int windowColor = Color.WHITE;
	MenuItem refreshItem;
	/**
	 * URL of the most recent page start other than about:blank. Refresh and the retry button
	 * reload it, and showErrorDialog uses it to ignore errors for other URLs.
	 */
	private String currentUrl;
	private int pendingState = -1;
    /**
     * When false, only the listed special schemes leave the WebView. When true, non-web URIs are
     * also handed to external apps, and sms/smsto fall into that branch. It stays false in the
     * code shown.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can put the
     * refresh item in its loading state if the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * Never set to true in the code shown, so onCreate leaves WebView geolocation off and
     * ChromeClient denies every prompt without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the network error dialog is shown only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Holds one geolocation prompt from the permission request, or the rationale dialog, until it
     * is answered. A newer prompt overwrites an older unanswered one.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // The method is looked up by its public name. If the WebView class has no such
                // method, the exception is swallowed and the lifecycle call does nothing.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again. Before the options menu exists, refreshItem is null and nothing happens.
     */
    protected final void refreshMenuState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes, read from a string array resource.
		return getResources().getStringArray(
				R.array.activity_000_classes );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Website446870_activity_title );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Grants extra database quota to pages and mediates their geolocation requests against the
     * app's runtime permissions.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Each time a page exceeds its quota, the new quota is twice the size the page
            // estimates it needs. For example, an estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {

            // With geolocation off, control goes straight to the else branch and the origin is
            // denied without any prompt.
            if (geolocationEnabled) {

                final boolean hasFinePermission = android.support.v4.content.ContextCompat.checkSelfPermission(Website446870.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                final boolean hasCoarsePermission = android.support.v4.content.ContextCompat.checkSelfPermission(Website446870.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Both permissions must be granted to allow the origin. The third argument, false,
                // tells the WebView not to remember the decision, so the next prompt checks again.
                if (hasFinePermission && hasCoarsePermission) {
                    // fine and coarse location permissions are granted
                    callback.invoke(origin, true, false);
                } else {
                    // permissions have not been granted yet
                    pendingGeoCallback = callback;
                    // Stored so the dialog listeners and onRequestPermissionsResult can answer
                    // this same prompt later.
                    pendingGeoOrigin = origin;

                    // True when the user has denied either permission before without blocking
                    // further requests; in that case an explanation dialog comes before the system
                    // request.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website446870.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website446870.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (showRationale) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK goes on to the system request. Its answer arrives in
                                    // onRequestPermissionsResult, which invokes and then clears
                                    // the pending callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permissions
                                        ActivityCompat.requestPermissions(Website446870.this,
                                                Website446870.locationPermissions,
                                                PERMISSION_REQUEST_LOCATION);
                                        break;

                                    // Cancel denies the origin at once, with no system request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button denies the origin in the
                        // same way as Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website446870.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // permissions have not been granted and we should not show rationale
                        ActivityCompat.requestPermissions(Website446870.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation either into the WebView or out to another app, and reacts to page
     * start, finish, load errors and renderer crashes.
     */
    final class NavigationClient extends WebViewClient {
	    /**
	     * The last URL loaded or handed off. It is read only when an about:blank navigation
	     * arrives, to send the user back there.
	     */
	    String lastUrl = "";
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload and the String one both funnel into handleUrl. It returns true when
            // the navigation was consumed, and false to let the WebView load it.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the load, and lastUrl records
            // the value as it is.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // App URIs go to IntentUtils.openAppUri. If that reports failure, a toast shows the
            // display URL; the navigation is consumed either way.
            if (UriUtils.isAppUri(uri)) {
                // If we have an andromo:// URL, handle it
                if (!IntentUtils.openAppUri(Website446870.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme) == true) {
                // Open a dialer
                launchActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(
                        UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                // launchActivity's result is ignored: a tel URL never loads in the WebView, even
                // when no dialer exists; only the toast appears.
                return true;
            } else if ((!externalHandling) && ( (("sms".equals(scheme)) || ("smsto".equals(scheme)) ) )) {
                // sms or smsto in open in app situation
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Launch an email client
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Launch a map application, if one is available
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Launch play store, if available
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Launch the YouTube mobile app, if available
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // Stays null if the web check or toExternalUri throws; the fallback toasts below
                // then show the original URI.
                Uri otherUri = null;

                try {
                    // Even with external handling on, web URLs still load in the WebView.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // launch default viewer to handle this URI
                    otherUri = IntentFactory.toExternalUri(uri);
                    final String otherUrl = otherUri.toString();
                    // The inner try turns a missing viewer into a toast and still consumes the
                    // navigation. Any other exception, from opening or from building otherUri, is
                    // swallowed and falls through to the toasts below.
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), otherUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = otherUri.toString();
                        return true;
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }

                // Reached only when something above threw. A web URI gets a formatted display URL,
                // a converted URI its own display URL, and otherwise the original is shown; each
                // path consumes the navigation.
                if (UriUtils.isWebUri(uri)) {
                    // this url couldn't be handled
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();

                } else if (otherUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.getDisplayUrl(otherUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = otherUri.toString();
                    return true;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // go back to the previous URL, handing it over again if it uses a special scheme
                Uri originalUri = Uri.parse(lastUrl);
                // A navigation to about:blank is turned into a return to lastUrl. If lastUrl uses
                // one of the special schemes, for example mailto, it goes back through handleUrl;
                // an http URL is reloaded into the WebView instead.
                if (originalUri != null) {
                    String s = originalUri.getScheme();
                    boolean shouldHandle = "andromo".equals(s) || "tel".equals(s) ||
                            "mailto".equals(s) || "geo".equals(s) || "market".equals(s)
                            || "vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s);
                    if (shouldHandle) {
                        handleUrl(view, originalUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
                // The about:blank page itself is never loaded through this path.
                return true;
            } else {
                // Not an andromo:// or tel: or geo: or market: URL, load it normally
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Used only for sms and smsto. It stores the URI in lastUrl before trying, so a later
         * about:blank navigation replays it. If building or starting the intent fails, a toast is
         * shown and false is returned.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Launches an activity with the given action and data, and updates lastUrl. If there is no
         * activity available to handle those, an optional message resource is shown as a Toast
         *
         * @return whether the activity was launched
         */
        private boolean launchActivity(String action, Uri url, int msgResId) {

            // lastUrl is updated before the launch, so it reflects the hand-off even when no
            // activity can handle it.
            lastUrl = url.toString();
            try {
                Intent intent = new Intent(action, url);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // A message id of 0 means the failure is silent.
                if (msgResId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            msgResId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapses the action view that onPageStarted expanded through refreshMenuState.
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Flushes the page's cookies to storage after every finished load.
            CookieSyncManager.getInstance().sync();
            // Once about:blank finishes, the back/forward list is cleared, so onKeyDown's
            // canGoBack stays false until new pages are visited.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            refreshMenuState();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view,
                WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Both onReceivedError overloads pass only the failing URL on to showErrorDialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        /**
         * Show error dialog when network error occurs
         *
         * @param view the web view that is loading at the moment the error occured
         * @param url the url that corresponds to this error
         */
        private void showErrorDialog(final WebView view, String url) {
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }
            // Replaces the failed page with a blank one before asking the user what to do.
            view.loadUrl("about:blank");

            // The dialog appears only while the activity is resumed and not finishing. Otherwise
            // the blank page stays until the user presses refresh.
            if (resumed && !Website446870.this.isFinishing()) {
                DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reloads currentUrl; loading about:blank did not overwrite it.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                };

                DialogInterface.OnClickListener cancelTryAgainListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446870.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", tryAgainListener);
                builder.setNegativeButton("Cancel", cancelTryAgainListener);
                builder.create().show();
            }
        }

        /**
         * A WebView whose renderer is gone cannot be used again, so it is destroyed and nulled.
         * Returning true tells the system the app handled the crash; after this, refresh, back and
         * save do nothing.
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
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default response, so every resource is fetched normally.
            return super.shouldInterceptRequest(view, url);

        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// windowColor starts as white, so on a new instance it is always replaced by the value
		// ThemeResolver returns.
		if (windowColor == Color.WHITE) {
		    windowColor = ThemeResolver.getThemeResId(this);
        }

		setToolbarTitle(R.string.Website446870_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		// Inflate our ui from its xml layout description
		webView = (WebView) findViewById(R.id.webView1);
		final ChromeClient contentClient = new ChromeClient();
		// Clients are attached before any URL is loaded, so the first navigation already goes
		// through NavigationClient.
		webView.setWebChromeClient(contentClient);
		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new NavigationClient());
		
		WebSettings webSettings = webView.getSettings();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// The database path is built from the package name under the app's data directory.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(databasePath);

		// Enable local storage (HTML5)
		webSettings.setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);

        // On Android 5.0 and above, allow mixed content and third-party cookies
        if (Build.VERSION.SDK_INT >= 21) {
            // Mode 2 lets an HTTPS page load some HTTP content; this setting and third-party
            // cookies need API 21.
            webView.getSettings().setMixedContentMode(2 /*MIXED_CONTENT_COMPATIBILITY_MODE*/);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT > 7) {
			// in 2.2 and above, call setPluginState
			webView.getSettings()
                    .setPluginState(android.webkit.WebSettings.PluginState.ON);
		}

		// With zoomEnabled, pinch zoom works but the on-screen zoom buttons stay hidden, and pages
		// open zoomed out to fit a wide viewport.
		webView.getSettings().setBuiltInZoomControls( zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom( zoomEnabled );

		webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
		webView.getSettings().setUseWideViewPort( zoomEnabled );

		// A download is offered to any app that can view the URL with the server's MIME type. If
		// none exists, the URL goes to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            try {
	                startActivity(intent); 
	            } catch (ActivityNotFoundException ex) {
	                IntentUtils.openUrl(webView.getContext(), url);
	            }
			}} );

		// Load the requested navigation page, else restore the saved state or load the default content
		String path = "";
		Intent intent = getIntent();
		if (intent != null) {
		    // getStringExtra returns null when the extra is absent; the check below treats null
		    // like an empty path.
		    path = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        }
        if (path != null && !path.equals("")) {
            String url = "file:///android_asset/Website446870" + path;
            webView.loadUrl(url);
		} else {
            if (savedInstanceState != null) {
                // if we have a saved state, restore
                webView.restoreState( savedInstanceState );
            } else {
                webView.loadUrl( getString( R.string.Website446870_webview_content ) );
            }
        }

		// Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
		// call.
		AdLoader.loadAd(this, (LinearLayout) findViewById( R.id.contentAdLayout ),
                AdConfig.AdPosition.CONTENT );
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(
				R.menu.webview_options_menu, menu);

		// The menu may be built after a page has started loading; refreshMenuState then puts the
		// new item into its loading state.
		refreshItem = menu.findItem( R.id.refresh );
		if (pageLoading) {
			refreshMenuState();
		}
		
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
			    // Loads currentUrl instead of calling reload(), so after an error has replaced the
			    // page with about:blank, refresh returns to the page that failed.
			    if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
			        webView.reload();
                }
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView's history so that onCreate can restore it when no navigation path
			// is given.
			webView.saveState(outState);
		}
	}

	/**
	 * Handle back button
	 */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )  { 
        // Back first steps through WebView history. Only when there is none, or the WebView is
        // gone, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // If we can go back in the browser, go back
            webView.goBack();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView through reflection and restarts cookie syncing; onPause undoes both
		// and clears resumed.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

    @Override
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
		// Repeats the content ad load from onCreate, into the same container, after the base class
		// handles the delayed load.
		AdLoader.loadAd(this, (LinearLayout) findViewById( R.id.contentAdLayout ),
                AdConfig.AdPosition.CONTENT );
    }

	@Override
	public void onDestroy() {
		// Nulled after destroy so that later null checks skip the dead view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String []permissions, int[] grantResults) {
        // Results with another request code, or arriving with no pending prompt, are passed on to
        // the base class.
        if (requestCode == PERMISSION_REQUEST_LOCATION &&
                pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Process the permission request for geolocation
            boolean hasPermission = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }

            // Indicate whether we have the permission
            pendingGeoCallback.invoke(pendingGeoOrigin, hasPermission, false);

            // Clear the pending callback and origin
            pendingGeoCallback = null;
            // Clearing both fields means a stray later result cannot answer the same prompt twice.
            pendingGeoOrigin = null;
        } else {
            // Handle any other permission request as usual
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
