/*
 * Shows one WebView screen and decides, for each link, whether the WebView loads it or another app
 * opens it. The start page is a bundled asset page named in the launching intent, else the saved
 * state, else a configured start URL. The page client tracks lastUrl so a blank page can replay
 * it, and retryUrl so the refresh action and the no-connection dialog can reload it. The chrome
 * client stores a geolocation callback in shared fields, and onRequestPermissionsResult answers
 * and clears it. Lifecycle methods pause and resume the WebView and cookie sync, and record
 * whether the activity is resumed.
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

public class Website446956 extends AndromoActivity
{
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult counts the request
	 * as granted only if every result is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoHelper andromoHelper = new AndromoHelper();

	/**
	 * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
	 */
	int themeResId = -1;
	/**
	 * Holds the most recent non-blank page start. Refresh and the retry dialog reload it, and a
	 * load error shows the dialog only when its failing URL equals this value.
	 */
	private String retryUrl;
	private int pendingState = -1;
	/**
	 * When true, sms and smsto links skip their own branch, and other non-web URIs are converted
	 * and opened outside the WebView.
	 */
	private boolean useExternalHandlers = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
	 * show the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Held across the permission request. A second prompt that arrives before the answer
	 * overwrites the first one.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Returns whether the asset page path keeps within the activity's asset folder
	private static boolean isAssetPagePath(String pageUrl)
	{
		// Prefixing the asset base and parsing gives the decoded path, so the check sees the
		// segments the WebView will resolve. For example, "/../x.html" splits into "", "..",
		// "x.html" and is rejected, and backslashes are turned into slashes first.
		String path = Uri.parse("file:///android_asset/Website446956" + pageUrl).getPath();
		if (path == null)
		{
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/"))
		{
			if (segment.equals(".."))
			{
				return false;
			}
		}
		return true;
	}

	// Invokes a no-argument WebView method by reflection, ignoring any failure
	private void callWebViewMethod(String method)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only public methods that take no arguments. Failures are
				// swallowed, so a missing method makes the call do nothing.
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	final class ChromeWebViewClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimate; for example, an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// The origin is answered at once only if both permissions are already held. The
				// last false means the answer is not retained.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website446956.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website446956.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before asking, so the dialog or the permission result can answer this
					// origin later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system asks for a rationale, a dialog comes first. OK leads to the
					// same request below, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website446956.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
							Website446956.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
                        		{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Request code 1 must match the check in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Website446956.this, locationPermissions, 1);
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website446956.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Website446956.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// With geolocation off, every origin is denied at once.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Starts empty and is replayed when an about:blank navigation arrives.
		 */
		String lastUrl = "";

		private void handleLoadError(final WebView view, String failingUrl)
		{
			// Errors whose URL differs from retryUrl are ignored, so only a failure of the page
			// being loaded blanks the view.
			if (retryUrl != null && retryUrl.equals(failingUrl))
			{
				final WebView refView = view;

				// The blank page replaces the error page. onPageStarted leaves retryUrl unchanged
				// for it, and onPageFinished clears history.
				view.loadUrl("about:blank");

				// When the activity is paused or finishing, no dialog is shown and the blank page
				// stays.
				if (resumed && !Website446956.this.isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website446956.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (retryUrl != null)
							{
								// retryUrl is read at click time, so it reflects any page started
								// after the dialog opened.
								refView.loadUrl(retryUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}

		/**
		 * Returns true when the navigation is handled here and false when the WebView should load
		 * it. The checks run in a fixed order: app URIs, tel, sms, mailto, geo, market,
		 * vnd.youtube, external-handler mode, the webkit asset URL, about:blank replay, then a
		 * normal load.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// The navigation counts as handled even when opening fails, and only a toast reports
			// the failure.
			if (UriUtils.isAppUri(uri))
			{
				if (!IntentUtils.openAppUri(Website446956.this, uri))
				{
					Toast.makeText(Website446956.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// Uses the DIAL action, so the dialer opens with the number filled in and does not
				// place the call.
				launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Applies only when external handlers are off; otherwise these schemes reach the
			// external block below.
			if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (useExternalHandlers)
			{
				String transformedUrl = null;
				Uri transformedUri = null;
				try
				{
					// Web URIs still load inside the WebView in external mode.
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = uriString;
						return false;
					}

					// If the conversion or the open throws, the empty catch sends control to the
					// toast choice below. A missing handler app is caught separately and still
					// returns true.
					transformedUri = IntentFactory.toExternalUri(uri);
					transformedUrl = transformedUri.toString();
					try
					{
						IntentUtils.openUrl(view.getContext(), transformedUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = transformedUrl;
					return true;
				}
				catch (Exception e)
				{
				}

				// Reached only after an exception. The toast names the best URI available, and the
				// navigation is still handled.
				if (UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
				}
				else if (transformedUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(transformedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = transformedUrl;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uriString;
				return true;
			}

			// Returning false lets the WebView load this asset URL itself.
			if ("file:///android_asset/webkit/".equals(uriString))
			{
				return false;
			}

			// A blank page replays the last URL, re-dispatching it if it used a handled scheme
			if ("about:blank".equalsIgnoreCase(uriString))
			{
				boolean gotBackUrl = false;
				Uri backUri = Uri.parse(lastUrl);
				if (backUri != null)
				{
					String backUriScheme = backUri.getScheme();
					gotBackUrl = "andromo".equals(backUriScheme) || "tel".equals(backUriScheme) || "mailto".equals(backUriScheme) || "geo".equals(backUriScheme) || "market".equals(
							backUriScheme) || "vnd.youtube".equals(backUriScheme) || "sms".equals(backUriScheme) || "smsto".equals(backUriScheme);
				}

				// A last URL with a handled scheme launches its intent again and is not loaded.
				// For example, a last URL of tel:123 opens the dialer again.
				if (gotBackUrl)
				{
					handleUrlOverride(view, backUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// A plain navigation is recorded, and the WebView loads it.
			lastUrl = uriString;
			return false;
		}

		/**
		 * Records lastUrl before launching, so a failed attempt is still replayed by about:blank.
		 * Returns true only if startActivity succeeds.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private boolean launchIntentWithFallback(String action, Uri uri, int msgId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// A msgId of 0 fails without a toast.
				if (msgId != 0)
				{
					Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				// Ends the loading indicator started by updateRefreshItem.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies after each finished page.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// After the error blank page, back has no history to return to the failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Blank pages keep retryUrl, so refresh and retry target the last real page.
			if (!url.equals("about:blank"))
			{
				retryUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both overloads pass the failing URL as a string, so the comparison with retryUrl
			// works the same way in each.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();

			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Returning true keeps the app alive after the render process ends. The WebView is
			// destroyed and the field nulled, and the key, menu, state and lifecycle handlers
			// check for null.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String rawUrl)
		{
			// A null or empty URL is consumed and never loaded.
			if (rawUrl == null || rawUrl.equals(""))
			{
				lastUrl = rawUrl;
				return true;
			}

			Uri uri = Uri.parse(rawUrl);

			return handleUrlOverride(view, uri);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website446956_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (themeResId == -1)
		{
			themeResId = ThemeResolver.getThemeResId(this);
		}
		setToolbarTitle(R.string.Website446956_activity_title);
		// The sync manager instance must exist before onPageFinished, onResume and onPause call
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= 21)
		{
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled sets pinch zoom and the overview and wide-viewport layout together, while
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download first tries a VIEW intent with the URL and MIME type. If no app handles it,
		// the URL is opened through IntentUtils.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			pageUrl = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("") && isAssetPagePath(pageUrl))
		{
			String actualUrl = "file:///android_asset/Website446956" + pageUrl;
			webView.loadUrl(actualUrl);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website446956_webview_content));
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this load into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be created after a page has started loading, so the indicator is applied
		// here too.
		if (pageLoading)
		{
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first. Activity back runs only with no history or no
		// WebView.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.refresh)
		{
			if (webView != null)
			{
				// Refresh reloads retryUrl, not the current URL, so after an error it retries the
				// failed page instead of the blank one.
				if (retryUrl != null)
				{
					webView.loadUrl(retryUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing until onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Handles only request code 1 while a callback is pending; other results go to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean granted = false;
			// An empty result array counts as denied.
			if (grantResults.length > 0)
			{
				granted = true;
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared after answering, so a later result can't invoke a stale callback.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// onCreate restores this state when the intent names no asset page.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expands the refresh action view to show loading. It does nothing until the menu has been
	 * created.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

}
