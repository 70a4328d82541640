/*
 * Shows one website or bundled asset page in a WebView inside a toolbar activity with an ad slot,
 * and hands links the WebView should not load to other apps through intents. WebClient decides per
 * navigation whether to load in place, launch an intent, or replay the last routed link. It tracks
 * page progress in lastUrl and loading, which the refresh item, the retry dialog and the back key
 * read. ChromeClient turns page geolocation prompts into runtime permission requests with request
 * code 1, keeping the pending callback and origin until onRequestPermissionsResult answers them.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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

public class Website446942 extends AndromoActivity {
	/**
	 * Grants page storage quota and answers geolocation prompts from pages.
	 */
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater updater) {
			// The new quota is double the page's estimate, so an estimate of 5 MB is granted 10
			// MB.
			updater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the else branch denies each origin without any dialog.
			if (geolocationEnabled) {
				int checkFine = android.support.v4.content.ContextCompat.checkSelfPermission(Website446942.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int checkCoarse = android.support.v4.content.ContextCompat.checkSelfPermission(Website446942.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// Both location permissions must already be held to grant at once; the last
				// argument false means the grant is not remembered for the origin.
				if (checkFine == PackageManager.PERMISSION_GRANTED && checkCoarse == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// These are kept so the dialog or onRequestPermissionsResult can answer the
					// page later; a second prompt before that answer overwrites them.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// A rationale dialog is shown if either permission calls for one.
					boolean showReason =  ActivityCompat.shouldShowRequestPermissionRationale(Website446942.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website446942.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					if (!showReason) {
						// Request code 1 is the value onRequestPermissionsResult checks before
						// answering the pending callback.
						ActivityCompat.requestPermissions(Website446942.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Negative denies at once; positive defers the answer to the
								// system request's result.
								switch(which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website446942.this, locationPermissions, 1);
										break;
								}
							}
						};
						// Dismissing the dialog by cancel also denies, so the pending callback
						// still gets an answer.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Website446942.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(onCancel);
						builder.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

	/**
	 * Set to null by onDestroy and onRenderProcessGone, which is why later callers check it first.
	 */
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme.
	 */
	int themeColor = -1;
	private int unusedIndex = -1;
	/**
	 * While false, sms and smsto links go through launchExternal, and the openExternally block in
	 * handleUrlLoading is skipped.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted to onPageFinished; decides whether the refresh item shows its
	 * expanded action view.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The last page started other than about:blank; the refresh item, the error dialog check and
	 * Retry all use it.
	 */
	private String lastUrl;
	/**
	 * True only between onResume and onPause, so the error dialog is only built while the activity
	 * is in the foreground.
	 */
	private boolean resumed;
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Set together with pendingGeoOrigin when a permission request is in flight, and cleared once
	 * answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeColor == -1) {
			themeColor = ThemeResolver.getThemeResId(this);
		}

		setToolbarTitle(R.string.Website446942_activity_title);

		// The sync manager must exist before getInstance is used in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(Website446942.this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data directory, named by its package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// On API 21 and later, mixed content loads in compatibility mode and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			//noinspection all
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoomEnabled true, pinch zoom works but on-screen zoom buttons stay hidden, and
		// pages use a wide viewport zoomed out to fit.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to an app that views the URL with its MIME type; if none exists,
		// IntentUtils.openUrl is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent resultsIntent = getIntent();
		if (resultsIntent != null) {
			navigationPage = resultsIntent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			webView.loadUrl("file:///android_asset/Website446942" + navigationPage);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website446942_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Routes navigations, tracks page progress and shows the connection error dialog.
	 */
	final class WebClient extends WebViewClient {
		/**
		 * The last URI this client routed or let load; about:blank navigations use it to go back
		 * to that link.
		 */
		String lastUri = "";

		private void showErrorDialog(final WebView view, String url) {
			// Only a failure of the current top page counts; a failed image whose URL differs from
			// lastUrl returns here without action.
			if (lastUrl == null || !lastUrl.equals(url)) return;
			// Blanking hides the error page; onPageStarted ignores about:blank, so lastUrl still
			// holds the failed URL for Retry.
			view.loadUrl("about:blank");

			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Website446942.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (lastUrl != null) {
							view.loadUrl(lastUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		/**
		 * Returns false and shows messageId as a toast when starting the intent throws; a
		 * messageId of 0 suppresses the toast.
		 */
		private boolean startIntent(String action, Uri uri, int messageId) {
			lastUri = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Unlike startIntent, any failure shows the same generic no-app toast.
		 */
		private boolean launchExternal(Uri uri, String scheme) {
			lastUri = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
			}
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Returns true when the link is consumed and false when the WebView should load it itself.
		 * The checks run in order, so app URIs and fixed schemes win before the openExternally
		 * rule.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Website446942.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUri = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// The intent's result is ignored and true is returned, so a tel link is never
				// loaded by the WebView even when no dialer exists.
				startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// When openExternally is true, sms links skip this and reach the external branch
			// below.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternal(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// In this mode web URIs still load in place; other URIs are converted by
			// IntentFactory.toExternalUri and opened. On failure, the toast names the web URI,
			// else the converted URI if conversion succeeded, else the original.
			if (openExternally) {
				Uri fallbackUri = null;
				String fallback = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUri = urlString;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallback = fallbackUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), fallback);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUri = fallback;
					return true;
				} catch (Exception e1) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUri = urlString;
						return true;
					} else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUri = fallback;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUri = urlString;
					return true;

				}
			}
			// This asset URL loads in the WebView unchanged, without updating lastUri.
			if ("file:///android_asset/webkit/".equals(urlString))
				return false;
			// A jump to about:blank replays lastUri: links with the schemes routed to apps above
			// are routed again (lastUri "tel:123" redials), anything else is loaded into the
			// WebView.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean handled = false;
				Uri last = Uri.parse(lastUri);
				if (last != null) {
					String lastScheme = last.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme))
						handled = true;
				}
				if (handled) {
					handleUrlLoading(view, last);
				} else {
					view.loadUrl(lastUri);
				}
				return true;
			}
			lastUri = urlString;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				return handleUrlLoading(view, Uri.parse(url));
			} else {
				lastUri = url;
			}
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state started in onPageStarted and collapses the refresh item's
			// action view.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after each page.
			CookieSyncManager.getInstance().sync();
			// After the error blank page, history is cleared so the back key leaves the activity
			// instead of stepping back to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeps lastUrl on the real page so refresh and Retry never target the blank page.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loading = true;
			updateRefreshAction();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error overload; shares the lastUrl check in showErrorDialog.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String url = request.getUrl().toString();
			// Request-based overload; the error code is read but only the URL decides whether the
			// dialog appears.
			showErrorDialog(view, url);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; any lookup or
	 * invocation failure is ignored, and nothing happens when webView is null.
	 */
	private void callWebViewMethod(String method) {
		if (webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout as onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	protected void setContentView() {
		// The layout must supply webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * One shared helper serves every instance of this activity.
	 */
	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website446942_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshAction();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.refresh) {
			if (webView != null) {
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
	 */
	protected final void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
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
	public void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[],
										   @NonNull int[] grantResults) {
		// Only request code 1 with a pending prompt is answered here; other results go to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;
			// Access is allowed only if results are present and every one is granted, so fine
			// granted with coarse denied gives false, and an empty result array also denies.
			if (grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			// Clearing the pending state makes a late or repeated result fall through to the
			// superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
