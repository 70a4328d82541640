/*
 * Shows one web page in a WebView and sends links the page cannot handle itself to other apps. The
 * page comes from a saved state, a configured start URL, or a bundled asset chosen by an intent
 * extra. onCreate sets up the WebView with two inner clients. The chrome client handles storage
 * quota and geolocation prompts. The view client decides for each URL whether to load it in place
 * or launch an intent. The clients share activity fields: reloadUrl and loading drive the refresh
 * item and the error dialog, pendingLocationCallback and pendingLocationOrigin carry a geolocation
 * prompt through the runtime permission request, and resumed gates dialogs.
 */
package com.AlteZo;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Website446866 extends AndromoActivity
{

	/**
	 * Static helper shared by every instance and used here only by isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper themeChecker = new AndromoActivity.AndromoHelper();
	/**
	 * Both location permissions are requested together under request code 1, and the grant counts
	 * only when every result in the reply is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION };

	
	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * -1 means no theme resolved yet, so onCreate asks ThemeResolver only when the field still
	 * holds -1.
	 */
	int styleId = -1;
	private int pendingState = -1;
	/**
	 * When false, sms and smsto links go through startActivityForScheme and the external-handler
	 * branch of handleUrlLoading is skipped; when true, that branch sends every non-web URL
	 * outside the WebView.
	 */
	private boolean useExternalHandlers = false;
	/**
	 * Last URL whose load started, other than about:blank; the refresh item, the error dialog's
	 * URL match and its Retry button all read it.
	 */
	private String reloadUrl;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
	 * still show the loading indicator.
	 */
	private boolean loading = false;

    /**
     * When false, WebView geolocation is not switched on and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds one geolocation prompt open while the permission request is in flight; a newer prompt
     * overwrites the stored pair.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
	
	/**
	 * True between onResume and onPause; showLoadErrorDialog uses it so that no dialog opens while
	 * the activity is not in the foreground.
	 */
	private boolean resumed;
	
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
		
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website446866_activity_title);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}
	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Only resolves the theme if nothing has set styleId before this point.
        if (styleId == -1)
            styleId = ThemeResolver.getThemeResId(this);

        setToolbarTitle(R.string.Website446866_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
	    webView = (WebView) findViewById(R.id.webView1);


        webView.setWebChromeClient(new PermissionChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new NavigationWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);

		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// The mixed-content mode and the per-WebView third-party cookie setting are only available
		// from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works, but because display controls are off, no on-screen zoom buttons are
        // shown.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app through ACTION_VIEW with the reported MIME type; if no app
        // accepts that pair, the bare URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });


		// getStringExtra returns null when the extra is absent, and the check below treats null
		// the same as an empty string.
		String pathFile = "";

        Intent startIntent = getIntent();
        if (startIntent != null)
            pathFile =  startIntent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");

        if (pathFile == null || pathFile.equals("")) 
		{
		    // Saved state is restored only when no asset page was asked for, so that recreating
		    // the activity brings back its history instead of reloading the start URL.
		    if (savedInstanceState != null)
		    	webView.restoreState(savedInstanceState);
		    else
		    	webView.loadUrl(getString(R.string.Website446866_webview_content));

		} 
		else 
		{
			 String filePath = "file:///android_asset/Website446866" + pathFile;
		     webView.loadUrl(filePath);
		}

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// The item is kept so that startLoadingIndicator and onPageFinished can expand and
		// collapse its action view as the loading indicator.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading)
			startLoadingIndicator();
		
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	

	/**
	 * The field is set to null after destroy, and other methods check for null before they touch
	 * the view.
	 */
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
    {
        // The back key first steps back through WebView history, and the activity handles it only
        // when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) 
        {
        	webView.goBack();
            
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.refresh:
        
    		if (webView != null)
    		{
       		 	// Reloading reloadUrl rather than the current page means that, after an error has
       		 	// swapped in about:blank, refresh goes back to the page that failed.
       		 	if (reloadUrl != null)
       		 		webView.loadUrl(reloadUrl);
       		 	else
       		 		webView.reload();
    		}
    		
            return true;
        }
        
        return super.onOptionsItemSelected(item); 
    }
    

    public void onPause() 
    {
        super.onPause();

        // The call is made by name through reflection, and a missing method or a failed call is
        // silently ignored.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 1 matches the request made by the chrome client. If no prompt is pending, the
            // switch breaks and the result goes to the superclass. An empty result array counts as
            // a denial, and {GRANTED, DENIED} also gives false.
            case 1:
            {
                if (pendingLocationCallback == null || pendingLocationOrigin == null)
                    break;

                boolean permissionGranted = true;

                if (grantResults.length > 0)
                {
                    for (int result : grantResults)
                    {
                        if (result != PackageManager.PERMISSION_GRANTED)
                        {
                            permissionGranted = false;
                            break;
                        }
                    }
                }
                else
                {
                    permissionGranted = false;
                }

                // The retain flag is false, so the WebView asks again next time; the pending pair
                // is then cleared so that a later result cannot answer it twice.
                pendingLocationCallback.invoke(pendingLocationOrigin, permissionGranted, false);

                pendingLocationCallback = null;
                pendingLocationOrigin = null;

                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() 
    {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }
    

    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);

    	// The state goes into the same bundle that onCreate later passes to restoreState.
    	if (webView != null)
    		webView.saveState(outState);
    }

    
    public void onStart() 
    {
        super.onStart();
    }

    
    public void onStop()
    {
        super.onStop();
    }


    public void onBackPressed()
    {
        super.onBackPressed();
    }


    final class PermissionChromeClient extends WebChromeClient
    {
        public void onExceededDatabaseQuota(String url_string, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the page's estimate, so an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Checks run in order: feature off means deny, both permissions held means allow, and
         * otherwise the callback is stored and a permission request starts, preceded by an
         * explanation dialog when the system asks for one.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);

                return;
            }

            if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website446866.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Website446866.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                callback.invoke(origin, true, false);

                return;
            }

            pendingLocationCallback = callback;
            pendingLocationOrigin = origin;

            // The system is asked directly when it does not ask for an explanation for either
            // permission.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website446866.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website446866.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                ActivityCompat.requestPermissions(Website446866.this, locationPermissions, 1);
            }
            else
            {
                String message = Website446866.this.getString(R.string.location_permission_request);

                // One listener serves both buttons: OK starts the permission request, whose answer
                // reaches onRequestPermissionsResult, and Cancel denies the stored prompt.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website446866.this, locationPermissions, 1);

                            return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    }
                };

                // Dismissing the dialog without a button, for example with back, also denies the
                // stored prompt.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446866.this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, positiveListener);
                builder.setNegativeButton(android.R.string.cancel, positiveListener);
                builder.setOnCancelListener(cancelListener);
                builder.create().show();
            }
        }
    }

	
    final class NavigationWebViewClient extends WebViewClient 
    {
    	/**
    	 * Most recent URL loaded or handed off; handleUrlLoading replays it when about:blank comes
    	 * through.
    	 */
    	String lastUrl = "";

        public void onLoadResource(WebView view, String url)
        {

        }

    	/**
    	 * Returns false when the launch throws, showing the given message first unless messageId
    	 * is 0.
    	 */
    	private boolean startActivity(final String action, final Uri uri, int messageId)
    	{
    		lastUrl = uri.toString();

    		try
    		{
    			Intent i = new Intent(action, uri);

    			Website446866.this.startActivity(i);
    		}
    		catch(Exception ex)
    		{
    			if (messageId != 0)
    			{
    				Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
    			}

    			return false;
    		}

    		return true;
    	}
    	
    	
    	/**
    	 * Like startActivity, but IntentUtils builds the intent for the scheme, and any failure
    	 * shows a fixed message.
    	 */
    	private boolean startActivityForScheme(final Uri uri, final String scheme)
    	{
    		lastUrl = uri.toString();
    		
    		try
    		{
    			Intent i = IntentUtils.createIntent(uri, scheme);

    			Website446866.this.startActivity(i);
    		}
    		catch(Exception ex)
    		{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
    		}
    		
    		return true;
    	}
    	
    	
    	/**
    	 * A null or empty URL is swallowed by returning true, and it is recorded as lastUrl.
    	 */
    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	{
    		if (url == null || url.equals(""))
    		{
    			lastUrl = url;

    			return true;
    		}

			Uri uri = Uri.parse(url);

			return handleUrlLoading(view, uri);
    	}

		/**
		 * From API 24 the WebView calls this overload, which goes down the same path as the string
		 * one.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		/**
		 * Returns true when the URL was dealt with here, so the WebView loads nothing, and false
		 * to let the WebView load it. The order of checks matters: app URIs, tel, sms, mailto,
		 * geo, market and vnd.youtube are each handed off before external-handler mode and the
		 * about:blank replay are reached.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri))
			{
				if (!IntentUtils.openAppUri(Website446866.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();

				return true;
			}

			if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				startActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				startActivityForScheme(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				startActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				startActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				startActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				startActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode, web URIs stay in the WebView and anything else is converted and opened
			// outside it.
			if (useExternalHandlers)
			{
				Uri rawOrStrippedUri = null;
				String launchedUrl = null;

				try
				{
					// supported URLs stay in the WebView, all others are opened externally

					if (UriUtils.isWebUri(uri))
					{
						lastUrl = url;

						return false;
					}

					rawOrStrippedUri = IntentFactory.toExternalUri(uri);
					launchedUrl = rawOrStrippedUri.toString();

					try
					{
						IntentUtils.openUrl(view.getContext(), launchedUrl);
					}
					catch(ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchedUrl;

					return true;
				}
				catch(Exception ex)
				{
					// rawOrStrippedUri still being null means the failure came before or during
					// conversion, so the toast shows the original URI.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					else if (rawOrStrippedUri == null)
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(rawOrStrippedUri)), Toast.LENGTH_SHORT).show();

						lastUrl = launchedUrl;

						return true;
					}

					lastUrl = url;

					return true;
				}
			}

			// This asset URL is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri pendingUri = Uri.parse(lastUrl);

				if (pendingUri != null)
				{
					String pendingScheme = pendingUri.getScheme();
					boolean pendingRecognizedScheme = "andromo".equals(pendingScheme) || "tel".equals(pendingScheme) || "mailto".equals(pendingScheme) || "geo".equals(pendingScheme) || "market".equals(pendingScheme) || "vnd.youtube".equals(pendingScheme) || "sms".equals(pendingScheme) || "smsto".equals(pendingScheme);
					if (pendingRecognizedScheme)
					{
						handleUrlLoading(view, pendingUri);

						return true;
					}
				}

				view.loadUrl(lastUrl);

				return true;
			}

			lastUrl = url;

			return false;
		}


		public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
    	{
    		return super.shouldInterceptRequest(view, url);
    	}
        
    	
    	public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
    		// about:blank is skipped so that reloadUrl keeps the real page through an error swap.
    		if (!url.equals("about:blank"))
    			reloadUrl = url;
    		
    		loading = true;
    		
    		startLoadingIndicator();
        }

        
        /**
         * Clears the loading state and collapses the indicator. On about:blank it clears the whole
         * back list, so back never returns to the blank page.
         */
        public void onPageFinished(WebView view, String url) 
        {
        	loading = false;
        	
        	if (refreshItem != null)
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            	view.clearHistory();
        }


		/**
		 * The pre-API-23 callback, which sends errors to the same dialog as the newer overload.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showLoadErrorDialog(view, failingUrl);
		}


		/**
		 * This overload fires for subresources as well, and showLoadErrorDialog ignores any URL
		 * that is not the page in reloadUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();

			showLoadErrorDialog(view, request.getUrl().toString());
		}


		/**
		 * Returning true keeps the app alive after the renderer dies. The destroyed view is set to
		 * null, which the null checks elsewhere expect.
		 */
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}


		/**
		 * Acts only on a failure of the page whose load last started. That page is replaced with
		 * about:blank, and the dialog opens only while the activity is resumed and not finishing.
		 * Retry reloads reloadUrl.
		 */
		private void showLoadErrorDialog(final WebView view, String failingUrl)
		{
			if (reloadUrl == null || !reloadUrl.equals(failingUrl))
				return;

			view.loadUrl("about:blank");

			if (!resumed || isFinishing())
				return;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446866.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (reloadUrl != null)
						view.loadUrl(reloadUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
    }


	private void callWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);

				method.invoke(webView);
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


	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up by checking loading.
	 */
	protected final void startLoadingIndicator()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
}
