/*
 * Hosts one web page in a WebView screen. onCreate configures the view, attaches ChromeClient and
 * PageClient, and chooses what to load: an asset path from the intent extra, then saved state,
 * then a URL string resource. PageClient sends overridable navigations through handleUrlScheme,
 * which either lets the WebView load the URL or hands it to another app by intent. Each target is
 * recorded in lastUrl so a later about:blank can be replayed. Page start and finish toggle
 * pageLoading and the refresh action view, and ChromeClient keeps geolocation prompts in
 * geoCallback/geoOrigin until onRequestPermissionsResult answers request code 1.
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

public class Website446850 extends AndromoActivity
{    
	/**
	 * -1 means the theme is not resolved yet; onCreate asks ThemeResolver only while it is still
	 * -1.
	 */
	int themeResId = -1;
	WebView webView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is inflated, so every use checks for null
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the last page whose load started, skipping about:blank, so that after an error it
	 * still holds the failed page for refresh and retry.
	 */
	private String currentUrl;
    private int pendingId = -1;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this is true.
     */
    private boolean resumed;
    /**
     * While false, sms and smsto links go to launchUriIntent and the generic fallback branch of
     * handleUrlScheme is never reached.
     */
    private boolean useFallbackHandler = false;
    /**
     * Lets onCreateOptionsMenu show the indicator when a load began before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The pending page prompt; set together with geoOrigin in ChromeClient and cleared together
     * once a permission result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    /**
     * One helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
    
    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is swallowed, so the step quietly does nothing; it also does nothing after the
     * view has been destroyed.
     */
    private void invokeWebViewMethod(String methodName)
    {
    	if (webView != null)
    	{
	    	try
	        {
	            Method method = WebView.class.getMethod(methodName);
	            if (method != null)
	            {
	            	method.invoke(webView);
	            }
	        }
	        catch (NoSuchMethodException nsme)
	        {
	            // No such method
	        }
	        catch (IllegalAccessException e)
	        {
	            // Error invoking
	        }
			catch (InvocationTargetException e)
			{
				// Error invoking
			}
    	}
    }
    
    /**
     * Expands the refresh action view to act as a loading indicator. Before the menu exists this
     * does nothing, which is why onCreateOptionsMenu calls it again when pageLoading is set.
     */
    @SuppressWarnings("unused")
	protected final void showLoadingIndicator()
    {
		if (refreshItem != null)
		{
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
    	
    }
    
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website446850_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @SuppressWarnings("deprecation")
	@Override
    public String[] getParentClassNamesArray()
    {  	
    	// The parent class names come from a string array resource, not from code.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
	
    protected boolean isDetailActivity()
	{
		return false;
	}
	
	
	@SuppressLint("NewApi")
    protected boolean isParentReachable()
	{
		// The answer comes from the shared helper, given this activity and the "material" key.
		boolean isReachable = parentChecker.isReachable(this, "material");
		return isReachable;
	}
	
	
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
    
    
    @Override
    public void onBackPressed()
    {
        // Handle any back events here
        super.onBackPressed();
    }
    
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (themeResId == -1) themeResId = ThemeResolver.getThemeResId(this);
        
	    this.setToolbarTitle(R.string.Website446850_activity_title);
	    // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
	    // call getInstance on it.
	    CookieSyncManager.createInstance(this);
	    webView = (WebView)findViewById(R.id.webView1);
	    webView.setWebChromeClient(new ChromeClient());
	    if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
	    webView.setWebViewClient(new PageClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from this app's package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        
        // On API 21 and above, allow mixed content in compatibility mode and accept third-party
        // cookies for this view.
        if (Build.VERSION.SDK_INT >= 21)
        {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
	    
	    if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden; pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled); 
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        
        String urlFragment = "";
        Intent intent = getIntent();
        // The extra can be absent, leaving urlFragment null; the check below handles both null and
        // empty.
        if (intent != null) urlFragment = intent.getStringExtra("com.AlteZo.NAVIGATION_PAGE");
        // Downloads are offered to another app as ACTION_VIEW with the server's mime type. If no
        // activity can take it, the URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener()
        {
        	@Override
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
        	{
	            Intent intent = new Intent(Intent.ACTION_VIEW);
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

        if ((urlFragment != null) && (!urlFragment.equals("")))
        {
            String url = "file:///android_asset/Website446850" + urlFragment;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
        	webView.restoreState(savedInstanceState);
        }
        else
        {
            String url = getString(R.string.Website446850_webview_content);
            webView.loadUrl(url);
        }
        
		// The content ad is loaded into the layout's ad container; onDelayedAdLoad repeats this
		// step later.
		LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdContainer, AdConfig.AdPosition.CONTENT);
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Captured so page callbacks can expand and collapse it.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}
    
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
		LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdContainer, AdConfig.AdPosition.CONTENT);
    }

    
    @Override
    public void onDestroy()
    {
        // Nulling the field after destroy makes later refresh, key and lifecycle code skip the
        // view.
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
		// Back first steps through WebView history; the activity handles it only when there is
		// nowhere to go back to.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
		{
            webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
            case R.id.refresh:
            	if (webView != null)
            	{
            		// currentUrl is preferred over reload because after an error the view shows
            		// about:blank, while currentUrl still holds the page that failed.
            		if (currentUrl != null) webView.loadUrl(currentUrl);
            		else webView.reload();
            	}
            	return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
    public void onPause()
    {
		super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the screen as not resumed, so no
        // retry dialog opens while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
	

    @Override
   	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    		// Code 1 is the code ChromeClient uses for its location requests.
    		case 1:
        		// Stays false for an empty result array, such as a cancelled request. For example,
        		// {GRANTED, DENIED} also gives false, because one denial is enough.
        		boolean allGranted = false;
        		if ((geoCallback != null) && (geoOrigin != null))
        		{
            		if (grantResults.length > 0)
        	        {
        	        	boolean allowed = true;
        	            for (int result: grantResults)
        	            {
        	                if (result != PackageManager.PERMISSION_GRANTED)
        	                {
        	                	allowed = false;
        	                	break;
        	                }
        	            }
        	            if (allowed) allGranted = true;
        	        }
            		// Answers the waiting page without retaining the decision, then clears the
            		// pending pair so a later result falls through to super.
            		geoCallback.invoke(geoOrigin, allGranted, false);
            		geoCallback = null;
            		geoOrigin = null;
        		}
        		else
        		{
        	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		}
        		
    			break;
    			
    		default:
    	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}
    }
    
    
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public void onResume()
    {
		super.onResume();
		// Mirrors onPause: resumes the view, restarts cookie syncing and marks the screen as
		// resumed.
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// The saved state lets onCreate call restoreState when no page extra is given.
    	if (webView != null) webView.saveState(outState);
    	
    	// Save any activity requirements here
    }
    


    
    @SuppressLint("NewApi")
    @Override
    public void onStart()
    {
        super.onStart();
    }

    
    @SuppressLint("NewApi")
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    
    protected void setContentView()
    {
    	// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
    	setContentView(R.layout.webview_main);
    }
    
    
    final class ChromeClient extends WebChromeClient
    {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Ignores the current quota and grants twice the estimate; for example, an estimate of
            // 5 MB sets a quota of 10 MB.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }
        
        
        @Override
    	public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    	{
        	if (geolocationEnabled)
        	{
            	// Both permissions are already held, so the origin is allowed at once and the
            	// decision is not retained.
            	if ((ContextCompat.checkSelfPermission(Website446850.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website446850.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            	{
                	callback.invoke(origin, true, false);
            	}
            	else
            	{
    				// Kept until the user answers, whether through the dialog or through
    				// onRequestPermissionsResult.
    				geoCallback = callback;
    				geoOrigin = origin;
    				// A rationale is shown if either permission calls for one.
    				boolean showRationale = ((ActivityCompat.shouldShowRequestPermissionRationale(Website446850.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Website446850.this, Manifest.permission.ACCESS_COARSE_LOCATION)));
    				if (showRationale)
    				{
    					String rationale = getString(R.string.location_permission_request);
    					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    					{
    						public void onClick(DialogInterface dialog, int id)
    						{
    							switch (id)
    							{
    								// OK starts the system request; its result arrives in
    								// onRequestPermissionsResult.
    								case DialogInterface.BUTTON_POSITIVE:
            	        				ActivityCompat.requestPermissions(Website446850.this, locationPermissions, 1);
    									return;
    									
    								// Cancel denies the pending origin directly.
    								case DialogInterface.BUTTON_NEGATIVE:
    									geoCallback.invoke(geoOrigin, false, false);
    									break;
									}
    								}
					    		};
        	        			
    	    					// Dismissing the dialog without a button also denies the origin.
    	    					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    	    					{
    	    						@Override
    	    						public void onCancel(DialogInterface dialog)
    	    						{
    	    							geoCallback.invoke(geoOrigin, false, false);
    	    						}
    	    					};
        	    			new android.support.v7.app.AlertDialog.Builder(Website446850.this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    				}
    				else
    				{
        				// No rationale is needed, so the system request starts at once.
        				ActivityCompat.requestPermissions(Website446850.this, locationPermissions, 1);
    				}
            	}
        	}
        	else
        	{
            	callback.invoke(origin, false, false);
        	}
    	}
    }
    
    
    final class PageClient extends WebViewClient
    {
    	/**
    	 * The last target that navigation handling saw or launched; it starts empty and is
    	 * replayed when about:blank is requested.
    	 */
    	String lastUrl = "";
    	
    	private void showRetryDialog(final WebView view, String url)
    	{
    		// Errors for any URL other than the current page, such as failed subresources, are
    		// ignored.
    		if ((currentUrl == null) || (!currentUrl.equals(url))) return;
    		
            // Blanking the view leaves currentUrl unchanged, because onPageStarted skips
            // about:blank, and onPageFinished then clears the history.
            view.loadUrl("about:blank");
            // The dialog is shown only while the activity is in the foreground and not finishing.
            if ((resumed) && (!isFinishing()))
	        {
            	android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website446850.this);
    	        b.setTitle("No Internet connection");
    	        b.setMessage("Please check your connection and try again.");
    	        b.setPositiveButton("Retry", new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int which)
    	            {
    	            	if (currentUrl != null) view.loadUrl(currentUrl);
    	            }
    	        });
    	        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int which)
    	            {
    	            	dialog.dismiss();
    	            }
    	        });
    	        b.create().show();
	        }
    	}

    	
    	/**
    	 * Records the URI before trying, builds the intent through IntentUtils with the scheme as
    	 * the default action, and shows a toast and returns false on any exception.
    	 */
    	private boolean launchUriIntent(Uri uri, String defaultAction)
    	{
    		lastUrl = uri.toString();
            try
            {
            	Intent intent = IntentUtils.createIntent(uri, defaultAction);
                startActivity(intent);
            }
    		catch (Exception e)
            {
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    			return false;
            }
    		return true;
    	}
    	
    	
    	/**
    	 * Returns true when this code has dealt with the URI and the WebView must not load it, and
    	 * false to let the WebView load it. The checks run in order: app URIs, specific schemes,
    	 * the fallback branch, the asset root, about:blank, and finally ordinary URLs.
    	 */
    	private boolean handleUrlScheme(WebView view, Uri uri)
    	{
    		String scheme = uri.getScheme();
    		String urlString = uri.toString();

    		if (UriUtils.isAppUri(uri))
    		{
		        // The URI counts as handled even if opening fails; the user sees a toast naming
		        // the host instead.
		        if (!IntentUtils.openAppUri(Website446850.this, uri))
	            {
	    			String host = UriUtils.getDisplayUrl(uri);
	    			String message = getString(R.string.failed_to_open_url, host);
	    			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	            }
    			lastUrl = uri.toString();
    			return true;
    		}
    		
    		else if ("tel".equals(scheme))
    		{
    			int messageId = R.string.dialer_not_available;
        		// The dial URI from UriUtils goes through IntentFactory.buildUri with a fixed code
        		// before ACTION_DIAL is launched.
        		Uri telUri = IntentFactory.buildUri(UriUtils.getDialUri(uri), 5432);
    			launchIntentWithFallback(Intent.ACTION_DIAL, telUri, messageId);
                return true;
    		}
    		
    		else if (!useFallbackHandler && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
    		{
    			Uri smsUri = IntentFactory.buildUri(uri, 5432);
	            launchUriIntent(smsUri, scheme);
	            return true;
            }
    		
    		else if ("mailto".equals(scheme))
    		{
    			int messageId = R.string.no_email_clients_configured;
        		Uri mailtoUri = IntentFactory.buildUri(uri, 5418);
    			launchIntentWithFallback(Intent.ACTION_VIEW, mailtoUri, messageId);
                return true;
    		}
    		
    		else if ("geo".equals(scheme))
    		{
    			int messageId = R.string.no_app_found_to_open_map_location;
        		Uri geoUri = IntentFactory.buildUri(uri, 5418);
    			launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, messageId);
                return true;
    		}
    		
    		else if ("market".equals(scheme))
    		{
    			int messageId = R.string.no_app_found_to_open_market_link;
        		Uri marketUri = IntentFactory.buildUri(uri, 5432);
    			launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, messageId);
                return true;
    		}
    		
    		else if ("vnd.youtube".equals(scheme))
    		{
    			int messageId = R.string.no_app_found_to_open_url;
        		Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
    			launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, messageId);
                return true;
    		}
    		
    		else if (useFallbackHandler)
    		{
    			Uri uriToLoad = null;
    			String uriToLoadString = null;
    			try
    			{
    				// Web URIs are left to the WebView; any other URI is converted to an external
    				// one and opened outside.
    				if (UriUtils.isWebUri(uri))
    				{
    					lastUrl = urlString;
    					return false;
    				}
    				
    				
        			uriToLoad = IntentFactory.toExternalUri(uri);
        			uriToLoadString = uriToLoad.toString();
        			try
        			{
	        			IntentUtils.openUrl(view.getContext(), uriToLoadString);
        			}
        			catch (ActivityNotFoundException e)
        			{
	        			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        			}
        			lastUrl = uriToLoadString;
        			return true;
    			}
    			catch (Exception e)
    			{
    			}

    			
    			
    			// Chooses the text for the failure toast: a formatted display URL for web URIs,
    			// the converted URI if conversion succeeded, and the raw URI otherwise.
    			String failedUrlOutput = null;
    			String failedLastUrl = urlString;
    			if (UriUtils.isWebUri(uri)) failedUrlOutput = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
    			else if (uriToLoad != null)
    			{
    				failedUrlOutput = UriUtils.getDisplayUrl(uriToLoad);
    				failedLastUrl = uriToLoadString;
    			}
    			else failedUrlOutput = UriUtils.getDisplayUrl(uri);
    			String message = getString(R.string.failed_to_open_url, failedUrlOutput);
    	    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    	    	
    	    	lastUrl = failedLastUrl;
                return true;
    		}
    		
    		else if ("file:///android_asset/webkit/".equals(urlString))
    		{
    			// Let the WebView handle this asset URL itself
    			return false;
    		}

    		else if ("about:blank".equalsIgnoreCase(urlString))
    		{
    			// about:blank replays the last target. For example, if lastUrl is "tel:123", the
    			// tel branch opens the dialer again; an unlisted scheme is loaded back into the
    			// WebView.
    			Uri lastUri = Uri.parse(lastUrl);

    			boolean recognizedScheme = false;
    			if (lastUri != null)
    			{
    				String lastScheme = lastUri.getScheme();
	    			if ("andromo".equals(lastScheme)) recognizedScheme = true;
	    			else if ("tel".equals(lastScheme)) recognizedScheme = true;
	    			else if ("mailto".equals(lastScheme)) recognizedScheme = true;
	    			else if ("geo".equals(lastScheme)) recognizedScheme = true;
	    			else if ("market".equals(lastScheme)) recognizedScheme = true;
	    			else if ("vnd.youtube".equals(lastScheme)) recognizedScheme = true;
	    			else if ("sms".equals(lastScheme)) recognizedScheme = true;
	    			else if ("smsto".equals(lastScheme)) recognizedScheme = true;
    			}

    			if (recognizedScheme) handleUrlScheme(view, lastUri);
    			else view.loadUrl(lastUrl);
    			return true;
    		}
    		
    		
    		
    		
    		// An ordinary URL is recorded and left to the WebView.
    		lastUrl = urlString;
			return false;
    	}
    	
    	
    	/**
    	 * Records the URI and starts an activity for the given action. On any exception it shows
    	 * the given message unless the id is 0, then returns false.
    	 */
    	private boolean launchIntentWithFallback(String action, Uri uri, int messageIdToShowIfNoAppFound)
    	{
    		lastUrl = uri.toString();
            try
            {
            	Intent intent = new Intent(action, uri);
  	  			startActivity(intent);
			}
    		catch (Exception e)
            {
    			if (messageIdToShowIfNoAppFound != 0)
    			{
	    			Toast.makeText(getApplicationContext(), messageIdToShowIfNoAppFound, Toast.LENGTH_SHORT).show();
    			}
    			return false;
            }
    		return true;
    	}
    	
    	
    	@Override
        public void onLoadResource(WebView view, String url)
        {
    		return;
        }
    	
    	
        /**
         * Ends the loading state, collapses the indicator and flushes cookies. Clearing history on
         * about:blank means the back key cannot leave the blank page for earlier entries.
         */
        public void onPageFinished(WebView view, String url)
        {
    		pageLoading = false;
    		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            
    		if (url.equals("about:blank")) view.clearHistory();
    		return;
        }
        

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is left out so currentUrl keeps the real page for refresh and retry.
            if (!url.equals("about:blank")) currentUrl = url;
            pageLoading = true;
            showLoadingIndicator();
            return;
        }
        
        
        @SuppressWarnings("unused")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	// Older error callback; the retry dialog appears only if the failing URL is the
        	// current page.
        	showRetryDialog(view, failingUrl);
    		return;
        }
        
        
		// Newest
        @SuppressWarnings({ "unused" })
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
                
        	// The request URL is compared with currentUrl, so subresource failures do not trigger
        	// a retry.
        	showRetryDialog(view, request.getUrl().toString());
    		return;
		}
        
        
        @SuppressWarnings("unused")
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Destroys and drops the view; returning true reports the renderer loss as handled.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}
        
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
        {
        	return super.shouldInterceptRequest(webView, url);
        }
        
        
    	// Newest
        @SuppressWarnings({ "unused" })
		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest urlRequest)
        {
        	Uri uri = urlRequest.getUrl();
        	// Same routing as the string variant, using the request's URI.
        	return handleUrlScheme(webView, uri);
        }
        
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
    		// A null or empty URL is recorded as lastUrl and its load is blocked by returning
    		// true.
    		if ((url != null) && (!url.equals(""))) return handleUrlScheme(webView, Uri.parse(url));
    		else lastUrl = url;

    		return true;
        }
    }
    
}
