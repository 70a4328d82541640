/*
 * Shows one web page inside an Android activity: onCreate configures the WebView's scripting,
 * storage, cookies and zoom, then loads a navigation page named by the intent, a saved state or a
 * default resource URL. PageClient decides for each link whether the WebView loads it or another
 * app opens it, chosen by URI scheme. It records the last handled URL so that an about:blank load
 * can return the user to it. ChromeClient answers geolocation prompts, keeping the callback and
 * origin in fields until onRequestPermissionsResult completes them. The loading flag and refresh
 * item are shared by the clients and the menu callbacks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website446952 extends AndromoActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult grants location only
     * when every entry in this array is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	// Views
	WebView webView;

	// Menu items
	MenuItem refreshItem;

	// Activity attributes
	int themeId = -1;
	private int pendingId = -1;
	/**
	 * Set by onPageStarted to every started URL except about:blank, so it holds the most recent
	 * real page; it is the only URL whose load failure shows the offline dialog, and it is the
	 * target of refresh and retry.
	 */
	private String homeUrl;
	/**
	 * While false, sms and smsto links go to launchExternalIntent and the catch-all branch for
	 * other non-web schemes in handleUrl is skipped.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
	 * progress state at once.
	 */
	private boolean loading = false;
	/**
	 * Read both when configuring the WebView and on each geolocation prompt; while false, every
	 * prompt is denied straight away.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; the offline dialog is shown only while it is set.
	 */
	private boolean resumed;

	/**
	 * At most one pending geolocation request is kept; a new prompt that needs a permission
	 * request replaces the previous callback and origin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static AndromoHelper helper = new AndromoHelper();

	/**
	 * Rejects intent-supplied paths that climb out of the asset folder, e.g. path
	 * "/Website446952/a/../b.html" splits into segments including "..", so it returns true.
	 * Segments are split on forward and back slashes and trimmed, so " .. " also counts, and a URI
	 * with no path returns false.
	 */
	private static boolean hasParentSegment(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is ignored, and nothing happens once webView has been cleared.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignored: the method is not available on this WebView
			}
		}
	}

	final class PageClient extends WebViewClient {

		/**
		 * The URL last handled by handleUrl or the hand-off helpers; the about:blank branch uses
		 * it to send the user back.
		 */
		String lastUrl = "";

		/**
		 * Errors for any URL other than homeUrl, such as subresources, are ignored. The page is
		 * replaced with about:blank, which onPageStarted does not store, so Retry still reloads
		 * the failed URL.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			if ((homeUrl != null) && homeUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website446952.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (homeUrl != null) {
								view.loadUrl(homeUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		private boolean launchExternalIntent(Uri uri, String scheme) {
			// Recorded before the attempt so that a later about:blank can replay this hand-off
			// even if it failed.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				Website446952.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Any failure to start the activity returns false; a messageId of 0 means fail without a
		 * toast.
		 */
		private boolean startIntent(String action, Uri data, int messageId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				Website446952.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false when it should.
		 * Checks run in order: app URIs, fixed external schemes, the custom-scheme catch-all, then
		 * the webkit asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Website446952.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else {
				if ("tel".equals(scheme)) {
					// Phone links are rewritten by UriUtils.getDialUri and opened with
					// ACTION_DIAL, so the dialer only shows the number and does not place a call.
					startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
					return true;
				} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
					return true;
				} else if ("mailto".equals(scheme)) {
					startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
					return true;
				} else if ("geo".equals(scheme)) {
					startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				} else if ("market".equals(scheme)) {
					startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				} else if ("vnd.youtube".equals(scheme)) {
					startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else if (customSchemeHandling) {
					// Stays null until toExternalUri succeeds, which lets the catch block pick the
					// most specific URL to show in its failure toast.
					Uri intentUri = null;
					try {
						// Web URIs are left for the WebView to load even in custom handling mode.
						if (UriUtils.isWebUri(uri)) {
							lastUrl = url;
							return false;
						}
						intentUri = IntentFactory.toExternalUri(uri);
						url = intentUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), url);
						} catch (android.content.ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					} catch (Exception e) {
						if (UriUtils.isWebUri(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						} else if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					}
				}

				// This asset directory URL is loaded by the WebView without being recorded in
				// lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Go back to the previous URL, handing it off again if it used an external scheme
                    uri = Uri.parse(lastUrl);
                    // The schemes listed here are routed through handleUrl again rather than
                    // loaded, so reaching a blank page after a mailto link reopens the mail app
                    // instead of sending mailto: to the WebView.
                    boolean isNative = false;
                    if (uri != null) {
                        String lastScheme = uri.getScheme();
                        isNative = ("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme))
                                || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))
                                || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
                    }
                    if (isNative) {
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
					return true;
                }

				// Every remaining URL is recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the progress state started in onPageStarted and saves cookies to storage after
			// each page.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page keeps the back key in onKeyDown from stepping
			// into the pages before it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				homeUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onLoadResource(WebView view, String url) {}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Only the request URL is passed on; handleLoadError decides by comparing it with
			// homeUrl.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and clears the shared webView, so the null checks in the lifecycle, menu
			// and back-key code skip it afterwards; returning true keeps the app process running.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true; // We handled the crash
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

	}

	final class ChromeClient extends WebChromeClient {
		// Grants twice the estimated database size
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Already granted permissions allow the origin at once; the false third argument asks
			// the WebView not to keep that answer. Otherwise the system request is made directly,
			// or after an explanation dialog when the platform advises a rationale.
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Website446952.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Website446952.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website446952.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website446952.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website446952.this, locationPermissions, 1);
					} else {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Negative denies the stored origin at once; positive starts the
								// system request, whose answer arrives in
								// onRequestPermissionsResult.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website446952.this, locationPermissions, 1);
										break;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a denial.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						final AlertDialog.Builder builder = new AlertDialog.Builder(Website446952.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						final AlertDialog customModal = builder.create();
						customModal.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website446952_activity_title);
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
		// Whether the parent is reachable is decided entirely by AndromoHelper with the "material"
		// argument.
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

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme
		if (themeId == -1) {
			// -1 means not yet resolved, so an already set theme is kept.
			themeId = ThemeResolver.getThemeResId(this);
		}

		// Toolbar title
		setToolbarTitle(R.string.Website446952_activity_title);

		// The sync manager instance has to exist before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);

		// Set up the webView
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Database storage
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go in the app's private databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		// Set storage and cookie options
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Mixed content and third-party cookies on 5.0+
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			// Plugin state is switched on for every SDK level above 7.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom support, with the on-screen zoom controls hidden
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are passed to any app that views the URL with its MIME type; when no app
		// matches, the URL is opened through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}

		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
		}
		if ((navigationPage == null) || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website446952_webview_content));
			}
		} else {
			String url = "file:///android_asset/Website446952" + navigationPage;
			if (hasParentSegment(url)) {
				webView.loadUrl(getString(R.string.Website446952_webview_content));
			} else {
				webView.loadUrl(url);
			}
		}

		// Handle content ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand and collapse it; it stays null until the menu
		// exists.
		refreshItem = menu.findItem(R.id.refresh);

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
		// webView may already be null after onRenderProcessGone.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only with no history left does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Refresh reloads the most recent real page, which also recovers from the
					// blank page left by a load error; a plain reload is used only before any page
					// has started.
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

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView by reflection and stops cookie syncing until onResume starts it
		// again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or arriving with no pending geolocation request, go to
		// the superclass.
		if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			boolean granted;
			// Any result other than 0 (PERMISSION_GRANTED) denies, and an empty result array, as
			// after an interrupted request, also denies; the pending fields are then cleared so a
			// later result is not applied twice.
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != 0) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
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
		if (webView != null) {
			// Saves the WebView's history into the bundle that onCreate passes to restoreState
			// when no navigation page is given.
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
		// The layout must contain the webView1 and contentAdLayout views that onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}
}
