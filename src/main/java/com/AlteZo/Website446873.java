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

public class Website446873 extends AndromoActivity {
	
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	//
	private static AndromoHelper helper = new AndromoHelper();
	private boolean externalSchemeHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	WebView webView;
	MenuItem refreshItem;
	
	private String homeUrl;
	private boolean pageVisible;
	
	final class WebPageClient extends WebViewClient {
		
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// When the finished page is about:blank, history is cleared below so Back cannot
			// return to the blank error placeholder.
			pageLoading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// cookies
			CookieSyncManager.getInstance().sync();
			//
			if(url.equals("about:blank")) {
				// Reset history
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is what handleLoadError loads to cancel a failed page, so it must not
			// replace homeUrl; refresh and Retry then still target the page that failed.
			if(!url.equals("about:blank")) {
				homeUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}
		
		/**
		 * Called when a resource fails to load.
		 *
		 * @param view the view
		 * @param errorCode for example, WebViewClient.ERROR_HOST_LOOKUP
		 * @param description description of error
		 * @param failingUrl URL that failed to load
		 */
		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}
		
		/**
		 * Called when a resource fails to load.
		 *
		 * @param view the view
		 * @param request the web resource request
		 * @param error error
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Clean up the WebView. Returning true signals that the crashed
			// renderer process has been handled, so the app won't crash.
			if(webView != null) {
				// Returning true tells the WebView the crash was handled. Nulling the field makes
				// the null-checked callers skip the destroyed view.
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		/**
		 * Intercepts a webView navigation request and routes to the app's native
		 * code. Called for API >= 24
		 *
		 * @param view the view
		 * @param request the request
		 * @return true if intercepted
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}
		
		/**
		 * Intercepts a webView navigation request and routes to the app's native
		 * code. Called for API < 24
		 *
		 * @param view the view
		 * @param urlString the url string
		 * @return true if intercepted
		 */
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// Verify parameters
			if(urlString == null || urlString.equals("")) {
				// A null or empty URL is consumed (true) so the WebView never tries to load it.
				lastUrl = urlString;
				return true;
			}
			//
			Uri uri = Uri.parse(urlString);
			return handleUrlOverride(view, uri);
		}
		
		private boolean launchIntentWithFallback(String action, Uri uri, int errorResId) {
			// lastUrl is recorded before launching so the about:blank branch can replay this link
			// even if the launch fails.
			lastUrl = uri.toString();
			// Try launching this intent
			try {
				Intent intent = new Intent(action, uri);
				Website446873.this.startActivity(intent);
				// Handled
				return true;
			} catch(Exception e) {
				// An errorResId of 0 means fail silently. The false result is ignored by callers,
				// which mark the link handled either way.
				if(errorResId != 0) {
					// Display message to user
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent newIntent = IntentUtils.createIntent(uri, scheme);
				Website446873.this.startActivity(newIntent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		private boolean handleUrlOverride(WebView view, Uri uri) {
			
			boolean handled = false;
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			boolean isAndromoScheme = UriUtils.isAppUri(uri);
			//
			if(isAndromoScheme) {
				if(!IntentUtils.openAppUri(Website446873.this, uri)) {
					// Unsupported Andromo type or URI format
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				handled = true;
				lastUrl = uri.toString();
			} else if("tel".equals(scheme)) {
				// TELEPHONE - launch native dialer
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				handled = true;
			} else if(!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS MESSAGE - launch native SMS dialog
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				// Only reached when externalSchemeHandling is false; otherwise sms and smsto fall
				// through to the external branch below.
				launchUriIntent(smsUri, scheme);
				handled = true;
			} else if("mailto".equals(scheme)) {
				// E-MAIL - launch native e-mail client
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				handled = true;
			} else if("geo".equals(scheme)) {
				// GEO - launch using default map app
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if("market".equals(scheme)) {
				// MARKET - launch default app
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				handled = true;
			} else if(externalSchemeHandling) {
				// Try launching this intent externally
				String intentUrl = null;
				Uri invalidUri = null;
				try {
					// Web URIs return false so the WebView loads them itself; only other schemes
					// are converted and handed to another app.
					if(UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						Uri newUri = IntentFactory.toExternalUri(uri);
						intentUrl = newUri.toString();
						// Kept before openUrl runs so the catch below can report the converted URI
						// rather than the original.
						invalidUri = newUri;
					}
					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch(android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					// Handled
					handled = true;
					lastUrl = intentUrl;
				} catch(Exception e) {
					// Report invalid URI (no scheme type?)
					if(UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if(invalidUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(invalidUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					handled = true;
				}
			} else if("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load its internal asset page
				handled = false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// Resume the last URL; if it used an intent scheme, route it again
				
				Uri lastUri = Uri.parse(lastUrl);
				// A navigation to about:blank replays lastUrl. If lastUrl used one of the intent
				// schemes handled above, it is routed again rather than loaded, because the
				// WebView cannot render those schemes. This list must stay in step with the
				// branches above.
				boolean intentScheme = false;
				if(lastUri != null) {
					String lastUrlScheme = lastUri.getScheme();
					if("andromo".equals(lastUrlScheme) ||
							"tel".equals(lastUrlScheme) ||
							"mailto".equals(lastUrlScheme) ||
							"geo".equals(lastUrlScheme) ||
							"market".equals(lastUrlScheme) ||
							"vnd.youtube".equals(lastUrlScheme) ||
							"sms".equals(lastUrlScheme) ||
							"smsto".equals(lastUrlScheme)) {
						intentScheme = true;
					}
				}
				if(intentScheme) {
					// The recursion ends after one level, since lastUri is not about:blank; its
					// return value is ignored because this branch always reports handled.
					handleUrlOverride(view, lastUri);
				} else {
					// Normal about:blank with no intent scheme.  Just load the last URL.
					view.loadUrl(lastUrl);
				}
				handled = true;
			} else {
				// Ordinary navigation is recorded and left to the WebView (handled stays false).
				lastUrl = url;
			}
			// Return
			return handled;
		}
		
		/**
		 * Only a failure of the page last recorded in homeUrl shows the dialog; failures of
		 * images, scripts or other sub-resources return here silently.
		 */
		private void handleLoadError(WebView view, String failingUrl) {
			// Don't report errors for non-homepage errors
			if(homeUrl == null || !homeUrl.equals(failingUrl)) {
				return;
			}
			// Reset view to about:blank to cancel request
			view.loadUrl("about:blank");
			// Launch an explanatory dialog
			if(pageVisible && !isFinishing()) {
				// The dialog is shown only while the activity is resumed and not finishing, so no
				// window is attached to an activity that is going away.
				android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website446873.this);
				b.setTitle((CharSequence)"No Internet connection");
				b.setMessage((CharSequence)"Please check your connection and try again.");
				b.setPositiveButton((CharSequence)"Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// homeUrl is read when Retry is clicked, not when the dialog was built, so
						// a later onPageStarted changes what is retried.
						if(homeUrl != null) {
							view.loadUrl(homeUrl);
						}
					}
				});
				b.setNegativeButton((CharSequence)"Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.create().show();
			}
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		
		/**
		 * The quota is raised to twice the estimated size, e.g. an estimate of 5 MB is granted 10
		 * MB.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, 
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Update the quota to 2x the needed size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Get geolocation permissions
			if(geolocationEnabled) {
				// Both fine and coarse location must already be granted to answer at once; if
				// either is missing, a runtime request is made.
				boolean needRequest = false;
				// Check run time permissions using support library
				if(ContextCompat.checkSelfPermission(Website446873.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(Website446873.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					needRequest = true;
				}
				if(needRequest) {
					// Store callback objects so that we can use them in the request result callback
					pendingGeoCallback = callback;
					// Only one request is tracked; a second prompt before the result arrives
					// replaces the stored callback and origin.
					pendingGeoOrigin = origin;
					// Check for rationale
					boolean bRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website446873.this, Manifest.permission.ACCESS_FINE_LOCATION);
					if(bRationale || ActivityCompat.shouldShowRequestPermissionRationale(Website446873.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Display rationale
						// Request permission
						String purpose = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Proceed with request.
										// The request result callback will handle the result.
										ActivityCompat.requestPermissions(Website446873.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Deny geolocation request
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						// Dismissing the rationale dialog counts as a denial, just as the negative
						// button does.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Deny geolocation request
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website446873.this);
						b.setMessage((CharSequence)purpose);
						b.setPositiveButton(android.R.string.ok, onClick);
						b.setNegativeButton(android.R.string.cancel, onClick);
						b.setOnCancelListener(onCancel);
						b.create().show();
					} else {
						// First time request 
						// Request permission
						// The request result callback will handle the result.
						ActivityCompat.requestPermissions(Website446873.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
					}
				} else {
					// Already granted
					callback.invoke(origin, true, false);
				}
			} else {
				// Disabled
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate Options Menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Find the refresh item
		refreshItem = menu.findItem(R.id.refresh);
		// Reflect the loading state on the refresh item
		if(pageLoading) {
			// The page may have started loading before the menu existed, when refreshItem was
			// still null, so the refresh item is brought up to date here.
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		if(webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Calls a no-argument WebView method by name. Lookup or invocation failures are ignored, and
	 * nothing happens once the view is null.
	 */
	private void invokeNoArgWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) { }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//
		invokeNoArgWebViewMethod("onPause");
		//
		CookieSyncManager.getInstance().stopSync();
		//
		pageVisible = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_REQUEST_LOCATION:
				// With no pending callback, the result falls through to super.
				if(pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allGranted = false;
					// An empty grantResults, as when the request is interrupted, counts as a
					// denial.
					if(grantResults.length > 0) {
						allGranted = true;
						for(int result : grantResults) {
							if(result != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					}
					// The last argument is false, so the answer is not retained by the WebView for
					// later prompts.
					pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
					// Cleared after use so a repeated result cannot invoke the same callback
					// twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
				break;
		}
		// finish up
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//
		invokeNoArgWebViewMethod("onResume");
		//
		// cookies
		CookieSyncManager.getInstance().startSync();
		//
		pageVisible = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		if(webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onBackPressed() {
		//
		super.onBackPressed();
	}
	
	protected final void updateRefreshItem() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Theme resource id, initialized with -1 to recognize that it's unset
	 */
	int themeResId = -1;
	
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		// Load theme
		//
		if(themeResId == -1) {
			// -1 marks the theme as unresolved, so it is resolved only once.
			themeResId = ThemeResolver.getThemeResId(this);
		}
		//
		setToolbarTitle(R.string.Website446873_activity_title);
		//
		// cookies
		CookieSyncManager.createInstance(this);
		//
		webView = (WebView)findViewById(R.id.webView1);
		// onResume, onPause and onPageFinished use the CookieSyncManager instance created above;
		// getInstance throws IllegalStateException if it was never created.
		webView.setWebChromeClient(new ChromeClient());
		// Set web page client
		final WebPageClient pageClient = new WebPageClient();
		// The prompt handler also checks geolocationEnabled and denies when it is false.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(pageClient);
		//
		// Java Script
		//
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		//
		// Enable database
		//
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		//
		// Enable Local Storage support
		// - By default, a web page cannot access or use any of the HTML 5 APIs
		// related to saving data locally.
		//
		webView.getSettings().setDomStorageEnabled(true);
		//
		// Cookies
		//
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content mode and third-party cookies for Lollipop
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content mode and third-party cookies require API 21.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		//
		// Enable plug ins
		//
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// (2.2+)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Zoom and scale
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available when zoomEnabled is true, without the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		//
		// Download listener
		//
		webView.setDownloadListener(new DownloadListener() {
			
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Launch native intent to display the file
				Intent i = new Intent(Intent.ACTION_VIEW);
				// If no app handles the URL with this MIME type, the plain URL is opened instead.
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException e) {
					// Fall back to opening the URL
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		//
		// Check for a page-specific navigation hint
		String navPage = "";
		final Intent intent = getIntent();
		if(intent != null) {
			navPage = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
		}
		// The navigation extra is appended to the asset folder path and accepted only if no ".."
		// segment escapes it; otherwise the saved state or the default content URL is used.
		if(navPage != null && !navPage.equals("") && staysInAssetFolder("file:///android_asset/Website446873" + navPage)) {
			String url = "file:///android_asset/Website446873" + navPage;
			webView.loadUrl(url);
		} else {
			// Saved state is restored only when no navigation page was given; a valid hint always
			// wins.
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// request main
				String url = getString(R.string.Website446873_webview_content);
				webView.loadUrl(url);
			}
		}
		
		// ADS
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}
	
	private static boolean staysInAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if(path == null) {
			return false;
		}
		for(String segment : path.replace('\\', '/').split("/")) {
			if(segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves through the WebView history first and leaves the activity only when there
			// is none.
			if(webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.refresh:
				handled = true;
				if(webView != null) {
					// Loading homeUrl instead of reload() returns to the real page when the
					// current page is the about:blank placeholder.
					if(homeUrl != null) {
						webView.loadUrl(homeUrl);
					} else {
						webView.reload();
					}
				}
				break;
		}
		//
		if(!handled) {
			return super.onOptionsItemSelected(item);
		} else
			return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website446873_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		boolean sameTheme = helper.isReachable(this, "material");
		return sameTheme;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
}
