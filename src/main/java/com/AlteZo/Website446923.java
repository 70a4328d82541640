/*
 * Hosts one WebView screen that loads a bundled asset page named by a launch extra, else restores
 * saved WebView state, else loads a configured start URL. AppWebViewClient records the page being
 * loaded in failingUrl and toggles the shared loading flag that drives the refresh menu spinner.
 * It also shows a retry dialog when that page fails and hands non-web schemes to other apps,
 * remembering the last handled URL in lastUrl. AppChromeClient answers geolocation prompts,
 * parking the WebView callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the runtime permission outcome. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing, and set the resumed flag that gates the offline
 * dialog.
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

@SuppressWarnings("deprecation")
public class Website446923 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted to every non-blank URL that starts loading, so it holds the current
	 * real page, not only failed ones; refresh loads it, and showOfflineDialog acts only on errors
	 * for this URL.
	 */
	private String failingUrl;
	int themeId = -1;
	private int unusedIndex = -1;
  private boolean openExternally = false;
  /**
   * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu start the spinner when
   * the menu is built in the middle of a load.
   */
  private boolean loading = false;
  /**
   * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
   * without asking the user.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds a pending geolocation answer between the prompt and the permission result;
   * onRequestPermissionsResult consumes request code 1 only while both this and geoOrigin are
   * non-null.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
	
  /**
   * Requested together under request code 1; the result counts as granted only if every entry
   * comes back granted.
   */
  private static String[] locationPermissions = new String[]{
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  
  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it; a
   * missing method or a throwing call is swallowed, so callers get no signal either way. Returns
   * at once once webView has been destroyed and nulled.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView == null) return;

    try {
      Method method = WebView.class.getMethod(methodName);
      method.invoke(webView);
    } catch (NoSuchMethodException e) { } 
    catch (IllegalAccessException e) { } 
    catch (InvocationTargetException e) { }
  }
  
  /**
   * Expanding the refresh item's action view shows the loading indicator, and collapseActionView
   * in onPageFinished hides it. Does nothing before the options menu exists, which is why
   * onCreateOptionsMenu checks loading again.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website446923_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Website446923.helper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
	
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// themeId starts at -1, so the theme lookup runs only once per instance.
		if (themeId == -1) {
			themeId = ThemeResolver.getThemeResId(this);
		}	
		setToolbarTitle(R.string.Website446923_activity_title);
		// Must run before CookieSyncManager.getInstance() is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient()); 
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content mode and third-party cookie settings exist only from API 21, hence the
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		  }

		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled); 
    // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
    webView.getSettings().setDisplayZoomControls(false); 
    webView.getSettings().setSupportZoom(zoomEnabled); 
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled); 
    webView.getSettings().setUseWideViewPort(zoomEnabled); 

    
		// Downloads go to any app that can view the URL with the server's MIME type; when no
		// activity matches, the same URL is passed to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {			
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), mimetype);
          try {
            startActivity(intent);
          }
          catch(ActivityNotFoundException ex) {
            IntentUtils.openUrl(webView.getContext(), url);
          }
			}
		});

		// Navigation URL
		String navigationPage = "";
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			navigationPage = launchIntent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && !navigationPage.equals("")) {
			String navigationUrl = "file:///android_asset/Website446923" + navigationPage;
			webView.loadUrl(navigationUrl);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Website446923_webview_content));
			}
		}
		

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Cached so the page callbacks can animate it; if a page started loading before the menu
		// existed, the spinner starts now.
		refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      startRefreshAnimation();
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
		// Nulling the field after destroy makes onKeyDown, refresh, onSaveInstanceState and
		// invokeWebViewMethod skip the WebView later.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks WebView history first; the activity handles it only when there is no earlier
	    // page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
        // After an error the WebView shows about:blank, so reload() would only reload the blank
        // page; loading failingUrl retries the intended page instead.
        if (failingUrl != null) {
          webView.loadUrl(failingUrl);
        }
        else {
          webView.reload();
        }
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}  
  }
	
  @Override
  public void onPause() {	
    super.onPause();
    this.invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }
  
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending callback is consumed; everything else goes to the
    // superclass. An empty grantResults, as when the request is interrupted, counts as denied, and
    // [GRANTED, DENIED] also yields false. The last argument false means the WebView does not
    // retain the decision.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean locationPermissionGranted = false;
      if (grantResults.length > 0) {
        locationPermissionGranted = true;
        for (int i : grantResults) {
          if (i != PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = false;
            break;
          }
        }
      }
      geoCallback.invoke(geoOrigin, locationPermissionGranted, false);
      // Cleared so a later permission result cannot answer a stale prompt.
      geoCallback = null;
      geoOrigin = null;
    }
	  else {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	  }
	}
	
  @Override
  public void onResume() {	
    super.onResume();
    this.invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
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
	
	@SuppressWarnings("deprecation")
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
  /**
   * True only between onResume and onPause; showOfflineDialog skips the dialog while false.
   */
  private boolean resumed;
	
  final class AppChromeClient extends WebChromeClient {
    
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each time the quota is exceeded, the new quota is twice the estimated size asked for, e.g.
      // an estimate of 5 MB yields 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With both location permissions already granted, the origin is allowed at once without
      // retaining the choice. Otherwise the callback is parked and permissions are requested under
      // code 1, first through an explanation dialog when the system asks for a rationale.
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website446923.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && android.support.v4.content.ContextCompat.checkSelfPermission(Website446923.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          geoCallback = callback;
          geoOrigin = origin;
          if (ActivityCompat.shouldShowRequestPermissionRationale(Website446923.this, Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Website446923.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            final String message1 = getString(R.string.location_permission_request);
  
            DialogInterface.OnClickListener dialogOkClickListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener and are told apart by which; OK starts the
                // request, whose result arrives in onRequestPermissionsResult, and Cancel denies
                // the origin directly.
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Website446923.this, locationPermissions, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  geoCallback.invoke(geoOrigin, false, false);
                  break;										        
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                // On cancel
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder actionDialog = new android.support.v7.app.AlertDialog.Builder(Website446923.this);
            actionDialog.setMessage(message1).setPositiveButton(android.R.string.ok, dialogOkClickListener).setNegativeButton(android.R.string.cancel, dialogOkClickListener).setOnCancelListener(cancelListener);
            actionDialog.create().show();
          }
          else {
            ActivityCompat.requestPermissions(Website446923.this, locationPermissions, 1);
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }
    }
    
	}
	
	final class AppWebViewClient extends WebViewClient {

		/**
		 * The last URL this client let load or handed to another app; an about:blank navigation
		 * uses it to retry a custom scheme or return to the previous page.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(final WebView view, String url) {
		}
		
    /**
     * Ignores errors for any URL other than the current page, such as a failing sub-resource, so
     * one broken image does not blank the page. For the page itself it swaps in about:blank, then
     * shows the dialog only while the activity is resumed and not finishing. Retry reads
     * failingUrl when tapped.
     */
    private void showOfflineDialog(final WebView view, String url) {
      if (failingUrl == null || !failingUrl.equals(url)) {
        return;
      }
      
      // onPageStarted does not record about:blank in failingUrl, so Retry and refresh still target
      // the page that failed.
      view.loadUrl("about:blank");

      if (!resumed || isFinishing()) {
        return;  
      }
      
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446923.this);
      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
      builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          if (failingUrl != null) {
            view.loadUrl(failingUrl);
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });

      builder.create().show();
    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
			
			// Save cookies
			CookieSyncManager.getInstance().sync();
			
			// Clear history
			if (url.equals("about:blank")) {
				// Stops back navigation from stepping into the blank placeholder; it drops all
				// earlier entries too, so back then leaves the activity.
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank placeholder is skipped so failingUrl keeps the real page to retry.
			if (!url.equals("about:blank")) {
        failingUrl = url;
			}			
			loading = true;
			startRefreshAnimation();
		}
		
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Both error overloads funnel into showOfflineDialog; its URL comparison filters out errors
      // that are not for the page itself.
      showOfflineDialog(view, failingUrl);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      showOfflineDialog(view, request.getUrl().toString());
    }
    
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The crashed WebView cannot be used again, so it is destroyed and nulled, and later null
      // checks skip it.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true; // The app continues executing.
    }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {		
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		  Uri uri = request.getUrl();
			// Goes straight to handleUrl; unlike the string overload it has no special case for an
			// empty URL.
			return handleUrl(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Handle blank URL.
			Uri uri;
			// A null or empty URL is swallowed, since returning true stops the WebView from
			// loading it, and is still recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			else {
				uri = Uri.parse(url);
			}
			
			return handleUrl(view, uri);
		}
		
		/**
		 * Returns true when the URL was consumed here, by handing it to another app or showing a
		 * toast, and false to let the WebView load it. Checks run in order: app URIs, tel, sms and
		 * smsto (only while openExternally is false), mailto, geo, market, vnd.youtube, then the
		 * openExternally branch, then asset and about:blank cases. With openExternally false, an
		 * https URL reaches the last else and loads in place.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppUri(uri)) {
				boolean started = IntentUtils.openAppUri(Website446923.this, uri);
				if (!started) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
        // Recorded even when opening failed, so a following about:blank retries this URI.
        lastUrl = uri.toString();
        return true;
			}
			else if ("tel".equals(scheme)) {
				// Start Phone dialer.
				// Open phone dialer with No; it doesn't dial
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (openExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Start the SMS app.
				openExternal(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				// Start the mail Intent.
				// Open user's email client to email them
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
			    // Start location intent.
          launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
          return true;
			}
			else if ("market".equals(scheme)) {
			  // Start market app.
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
        // Launch YouTube app.
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
			}
			else if (openExternally) {
				// Open in external browser
				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}	
					
					// Read fallback URL
					fallbackUri = IntentFactory.toExternalUri(uri);			
					
					// Open fallback URL.
					fallbackUrl = fallbackUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), fallbackUrl);
					}
					catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				}
				catch (Exception e) {	
					// Toast Error
					String errorUrl;
					if (UriUtils.isWebUri(uri)) {
						errorUrl = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
					}
					else if (fallbackUri != null) {
						errorUrl = UriUtils.getDisplayUrl(fallbackUri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrl), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					}
					else {
						errorUrl = UriUtils.getDisplayUrl(uri);
					}				
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrl), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			
			// The asset webkit base URL is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// Handle about:blank results from attempting to open custom schemes above:
			// retry the last custom scheme URL, or return to the last page.
			// Otherwise, return false and let the default handler load it.
			if ("about:blank".equalsIgnoreCase(url)) {
				uri = Uri.parse(lastUrl);
				String lastScheme = (uri != null ? uri.getScheme() : null);
				if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
					// The retried handleUrl's result is ignored; the blank navigation is swallowed
					// either way.
					handleUrl(view, uri);
				}
				else {
					// Return to last website
					view.loadUrl(lastUrl);
				}
				return true;
			}
			else {
        // Ordinary URLs are recorded and loaded by the WebView in place.
        lastUrl = url;
        return false;
			}
		}
		
		/**
		 * Records the target as lastUrl before trying, so a following about:blank can retry it.
		 * Any exception from startActivity, not only a missing activity, becomes a toast of
		 * errorMessage unless it is 0. Returns whether an activity started.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
        if (errorMessage != 0) {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        return false;
			}	
		}
		
		/**
		 * Same pattern as launchIntent, but the intent comes from IntentUtils.createIntent with
		 * the scheme, and failure always shows the generic no-app toast.
		 */
		private boolean openExternal(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {				
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}		
		}
	}
}
