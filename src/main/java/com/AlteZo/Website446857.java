/*
 * Hosts one web page in a WebView and sends links that are not plain web pages to other apps. The
 * first page is a packaged asset page named by the launching intent, else restored saved state,
 * else a configured start URL. The nested view client keeps currentUrl and loading up to date, and
 * the refresh menu item and the error dialog read both. The chrome client answers a page's
 * location prompt by storing a pending callback, and onRequestPermissionsResult later completes it
 * under request code 1. Lifecycle methods pause and resume the WebView and cookie syncing, flip
 * the resumed flag that gates the error dialog, and destroy the WebView.
 */
package com.AlteZo;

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

public class Website446857 extends AndromoActivity {
	
	/**
	 * Set in onCreate and set to null in onDestroy and onRenderProcessGone, so every later use
	 * checks it for null first.
	 */
	WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so showRefreshItem and onPageFinished both check
     * it.
     */
    MenuItem refreshItem;
    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int themeResId = -1;
	private int pageIndex = -1;
	/**
	 * While false, sms and smsto links go through openExternalUri, and other links take the branch
	 * that loads them in the WebView; true sends non-web links to IntentFactory.toExternalUri.
	 */
	private boolean useCustomIntents = false;
	/**
	 * Last URL whose load started, never about:blank; refresh, retry and the main-page test in
	 * handleLoadError all rely on it.
	 */
	private String currentUrl;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built mid-load can still expand the
	 * refresh item.
	 */
	private boolean loading = false;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean resumed;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies each
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Both location permissions are requested together, always under request code 1.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoHelper navigationHelper = new AndromoHelper();
    /**
     * Holds the page's location prompt while a runtime permission request or rationale dialog is
     * pending; onRequestPermissionsResult invokes it and clears both fields.
     */
    private GeolocationPermissions.Callback mPendingGeoPermissionCallback = null;
    private String mPendingGeoPermissionsOrigin = null;

	final class WebsiteChromeClient extends WebChromeClient
	{		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	    {
	        // Grants twice the size the page asked for, for example an estimate of 5,000,000 bytes
	        // yields a 10,000,000 byte quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Prompt for permissions if location is enabled
            if (!geolocationEnabled) {
                // Arguments are origin, allow, retain: deny and do not remember, so the page can
                // prompt again.
                callback.invoke(origin, false, false);
                return;
            }

            // Already granted?
            if (ContextCompat.checkSelfPermission(Website446857.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website446857.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Success
                callback.invoke(origin, true, false);
                return;
            }

            // Save callback for when we get a result later.
            mPendingGeoPermissionCallback = callback;
            // Stored before either path below, because the permission result arrives later in
            // onRequestPermissionsResult or a dialog handler, not in this call.
            mPendingGeoPermissionsOrigin = origin;

            // Should show rational box?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website446857.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website446857.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Android asks for a rationale when the user has declined before, so the message
                // is shown before asking again.
                String rationaleMessage = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK asks Android for the permissions; the answer comes back in
                                // onRequestPermissionsResult with code 1.
                                ActivityCompat.requestPermissions(
                                        Website446857.this,
                                        locationPermissions,
                                        1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel denies the page straight away without asking Android.
                                mPendingGeoPermissionCallback.invoke(mPendingGeoPermissionsOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by Back or by touching outside also denies, so the
                        // page is never left waiting.
                        mPendingGeoPermissionCallback.invoke(mPendingGeoPermissionsOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Website446857.this)
                        .setMessage(rationaleMessage)
                        .setPositiveButton(android.R.string.ok, dialogClick)
                        .setNegativeButton(android.R.string.cancel, dialogClick)
                        .setOnCancelListener(dialogCancel)
                        .create()
                        .show();
            }
            else {
                // No rationale is needed, so the system permission dialog is shown directly.
                ActivityCompat.requestPermissions(
                        Website446857.this,
                        locationPermissions,
                        1);
            }
        }

	}
	
	/**
	 * Tracks page loads for the activity's fields, decides which links leave the WebView, and
	 * turns a failed main-page load into a blank page plus a retry dialog.
	 */
	final class WebsiteViewClient extends WebViewClient
	  {
	    /**
	     * Last link that passed through the override logic; when the WebView is asked for
	     * about:blank, handleUrlOverride uses it to repeat that link.
	     */
	    String lastUrl = new String("");	
	     
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	// Remember the last real page so refresh and retry can reload it
	    	if (!url.equals("about:blank"))
	    		currentUrl = url;
	    	loading = true;
	    	// Expands the refresh item's action view for the whole load; onPageFinished collapses
	    	// it again.
	    	showRefreshItem();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	loading = false;
	    	if (refreshItem != null)
	    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		    // Flushes cookies to storage after each finished page so they survive a restart.
		    CookieSyncManager.getInstance().sync();
		    // about:blank is only loaded after a failed load, and clearing history here makes
		    // canGoBack false, so Back in onKeyDown leaves the activity.
		    if (url.equals("about:blank"))
		    	view.clearHistory();
	    }
	    
	    @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url); 	    	
	    }
	    
	    /**
	     * Records lastUrl before trying, so it changes even on failure. Returns true once another
	     * app starts. Any exception returns false after a toast, or without one when
	     * errorMessageResId is 0. The result becomes shouldOverrideUrlLoading's return value, so
	     * false lets the WebView try the URI itself.
	     */
	    private boolean startIntentWithFallback(String action, Uri uri, int errorMessageResId) 
		{
			lastUrl = uri.toString();
			try { 
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageResId != 0)
			  		Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

	    /**
	     * Same contract as startIntentWithFallback, except the intent comes from
	     * IntentUtils.createIntent and a failure always shows the no-app toast.
	     */
	    private boolean openExternalUri(Uri uri, String scheme) 
		{
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
		  		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

	    /**
	     * Returns true when the link was dealt with outside the WebView, even when that failed,
	     * and false when the WebView should load it. Checks run in order: app URIs, then fixed
	     * schemes, then the general case.
	     */
	    private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App URIs are consumed whether or not they open; a failure only adds a toast with the
            // display form of the URI.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website446857.this, uri)) {
                    Toast.makeText(Website446857.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Open the dialer so the number can be edited before calling
                Uri normalizedUri = UriUtils.getDialUri(uri);
                // ACTION_DIAL opens the dialer with the number filled in instead of calling at
                // once.
                return startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(normalizedUri, 5432), R.string.dialer_not_available);
            }
            else if (!useCustomIntents && ("smsto".equals(scheme) || "sms".equals(scheme))) {
                return openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
            }
            else if ("mailto".equals(scheme)) {
                return startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme)) {
                return startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme)) {
                return startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme)) {
                return startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            }
            else {
                // With custom intents on, web URIs still load in the WebView, and every other URI
                // is converted and opened elsewhere. Any failure ends in a toast and true, so the
                // WebView never tries to load it.
                if (useCustomIntents) {
                    Uri browseUri = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        // If toExternalUri throws, browseUri stays null and the catch falls back
                        // to naming the original uri in its message.
                        browseUri = IntentFactory.toExternalUri(uri);
                        url = browseUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                        return true;
                    } catch (Exception e) {
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        }
                        if (browseUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browseUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
                else {
                    // The WebView loads this asset path itself, and lastUrl is left unchanged.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    }
                    else if ("about:blank".equalsIgnoreCase(url)) {
                        Uri last = Uri.parse(lastUrl);
                        if (last != null) {
                            String lastScheme = last.getScheme();
                            if ("andromo".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme))
                            {
                                handleUrlOverride(view, last);
                            }
                            else {
                                view.loadUrl(lastUrl);
                            }
                            return true;
                        }
                    }

                    // Plain pages load in the WebView and become the link that about:blank would
                    // repeat.
                    lastUrl = url;
                    return false;
                }
            }
        }

	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request already carries a parsed Uri.
            return handleUrlOverride(view, request.getUrl());
        }
		   	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri)
		{
			// Null or empty URLs are consumed so the WebView loads nothing.
			if (uri == null || uri.equals(""))
			{
				lastUrl = uri;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(uri));
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// This callback also fires for subresources; handleLoadError ignores every URL that is
			// not currentUrl.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * Acts only when the failing URL is the page being shown. It blanks the page first, then
		 * shows a dialog only if the activity is still resumed and not finishing.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			// Is this the page that couldn't load?
			if (currentUrl == null || !currentUrl.equals(failingUrl))
				return;	// No

			// Yes, hide the content
			view.loadUrl("about:blank");

			// Give up if activity is no longer valid
			if (!resumed || isFinishing())
				return;

			// Show a dialog to the users
			android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(Website446857.this);
			ab.setTitle("No Internet connection");
			ab.setMessage("Please check your connection and try again.");
			// Retry works because onPageStarted never stores about:blank, so currentUrl still
			// holds the page that failed.
			ab.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			ab.create().show();
		}

		/**
		 * Returning true tells Android the crash is handled so the app is not killed. Nulling the
		 * field makes the menu, key and lifecycle code skip the dead WebView.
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
	    
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website446857_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	 	   	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation depends on the shared static helper's check with the key "material".
		return navigationHelper.isReachable(this, "material"); 
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Resolved only once per instance, since later calls see a value other than -1.
		if (themeResId == -1)
			themeResId = ThemeResolver.getThemeResId(this);

        // Set title
        setToolbarTitle(R.string.Website446857_activity_title);

        // Must come before any CookieSyncManager.getInstance call, which onPageFinished, onPause
        // and onResume all make.
        CookieSyncManager.createInstance(this);
        
	    webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebsiteChromeClient());		
		// The flag gates both this WebView setting and the chrome client's prompt handling.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
	    webView.setWebViewClient(new WebsiteViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // Web databases are kept in the app's own databases folder under its package name.
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
	    // Mixed content and third-party cookie settings exist only from Lollipop on, hence the
	    // guard.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    if (Build.VERSION.SDK_INT > 7) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    // One flag drives pinch zoom, overview mode and wide viewport together; on-screen zoom
	    // buttons stay hidden in every case.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Add download listener
	    webView.setDownloadListener(new DownloadListener() {

	        public void onDownloadStart(String url, String userAgent,
	                                    String contentDisposition, String mimetype,
	                                    long contentLength) {
	            // A download is handed to whatever app views that MIME type; if none exists, the
	            // bare URL goes to IntentUtils.openUrl instead.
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
        
	    String pageName = null;
	    Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        }

        String path = null;
        if (pageName != null && !pageName.equals("")) {
            String candidate = "file:///android_asset/Website446857" + pageName;
            if (isPageAssetUri(Uri.parse(candidate)))
                path = candidate;
        }

        if (path != null) {
            webView.loadUrl(path);
        }
        else {
	        // saveState in onSaveInstanceState fills this bundle, so rotation restores the page
	        // and its history rather than reloading the start URL.
	        if (savedInstanceState != null) 
	        	webView.restoreState(savedInstanceState);
	        else 
	        	webView.loadUrl(getString(R.string.Website446857_webview_content));
        }

		// onDelayedAdLoad repeats this same call into the same layout.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Skipped once the WebView has been destroyed.
    	if (webView != null)
    		webView.saveState(outState);
    }

    @Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        // If it wasn't the Back button or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the item is expanded at once to
        // match onPageStarted.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        	showRefreshItem();
    	return super.onCreateOptionsMenu(menu);
    }

    protected final void showRefreshItem()
    {
    	if (refreshItem != null)
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {   
    	switch (item.getItemId())
        {
    	case R.id.refresh:
        	// Loading currentUrl instead of calling reload() retries the real page after an error
        	// replaced it with about:blank; reload() is used only before any page has started.
        	if (webView != null) {
                if (currentUrl != null)
        		    webView.loadUrl(currentUrl);
                else
                    webView.reload();
        	}
	        return true;       	
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pauses the WebView, stops cookie syncing, then clears resumed so no error dialog appears
    	// while paused.
    	invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
        resumed = false; 
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Restores the WebView and cookie syncing in the reverse order of onPause before allowing
    	// dialogs again.
    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	resumed = true;
    }
    
    @Override
	public void onStart() {
	    super.onStart();
	    // The activity is about to become visible.
	}
	@Override
	public void onStop() {
	    super.onStop();
	    // The activity is no longer visible (it is now "stopped")
	}

	@Override
	public void onDestroy() {
		// Destroyed before super.onDestroy, and the field is nulled so other code skips it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		// The activity is about to be destroyed.
	    
	}
	
	/**
	 * Accepts only file URIs whose path starts with this activity's asset folder and whose
	 * segments contain no "..", so a page name cannot climb out of that folder.
	 */
	private static boolean isPageAssetUri(Uri uri) {
		String uriPath = uri.getPath();
		if (!"file".equals(uri.getScheme()) || uriPath == null || !uriPath.startsWith("/android_asset/Website446857"))
			return false;
		for (String segment : uri.getPathSegments()) {
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name; a missing method or an exception it
	 * throws is ignored.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Only handled while a prompt is pending; otherwise the result goes to the
				// superclass.
				if (mPendingGeoPermissionCallback != null && mPendingGeoPermissionsOrigin != null) {
					boolean permissionsGranted = false;
					// An empty result array, which happens when the request is interrupted, counts
					// as denied. Otherwise any single refusal denies, so [GRANTED, DENIED] gives
					// false.
					if (grantResults.length > 0) {
						permissionsGranted = true;
						for (int grantResult: grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								permissionsGranted = false;
								break;
							}
						}
					}
					// The pending prompt is answered once and then cleared, and returning here
					// skips the superclass handler.
					mPendingGeoPermissionCallback.invoke(mPendingGeoPermissionsOrigin, permissionsGranted, false);
					mPendingGeoPermissionCallback = null;
					mPendingGeoPermissionsOrigin = null;
					return;
				}
				break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
