/*
 * Shows web content in a WebView screen, and keeps the links it can't show itself out of it.
 * onCreate configures the WebView (JavaScript, storage, cookies, zoom, downloads) and picks the
 * first page from an intent extra, from saved state or from a string resource. PageClient routes
 * each navigation through handleUrl: special schemes become intents for other apps, and ordinary
 * links load in place. lastUri and lastUrl record where navigation went, for recovery, refresh and
 * the retry dialog. ChromeClient answers page geolocation prompts and parks the callback in
 * geoCallback/geoOrigin until onRequestPermissionsResult can answer it.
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

public class Website446939 extends AndromoActivity {
	
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult treats the prompt as
	 * allowed only if every one of them is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final int REQUEST_ACCESS_LOCATION = 1;
	
	/**
	 * Static, so every instance of this screen shares one helper for isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
	
	/**
	 * -1 means unset; onCreate fills it once from ThemeResolver.
	 */
	int sourceId = -1;
	
	WebView webView;
	
	private int requestCode = -1;
	/**
	 * Selects the branch in handleUrl: when false, sms/smsto links go to openExternalUri and other
	 * links load in the WebView; when true, non-web URIs are converted and opened outside.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can show the
	 * refresh item expanded at once.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	/**
	 * Last page URL other than about:blank that started loading; refresh and the retry dialog
	 * reload it.
	 */
	private String lastUrl;
	/**
	 * True only between onResume and onPause; showRetryDialog checks it before showing a dialog.
	 */
	private boolean resumed;

	// geolocation fields
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Pending geolocation prompt, kept while the runtime permission request runs; both are cleared
	 * once it is answered.
	 */
	private String geoOrigin = null;

	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or one
	 * that throws is ignored, and nothing happens once webView is null (after onDestroy or
	 * onRenderProcessGone).
	 */
	private void invokeWebViewMethod( String name ) {
		if( webView != null ) {
			try {
				WebView.class.getMethod( name ).invoke( webView );
			} catch( NoSuchMethodException e ) {
			} catch( IllegalAccessException e ) {
			} catch( InvocationTargetException e ) {
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshMenu() {
		if( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Website446939_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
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
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Resolves the theme only once; a value already set is kept.
		if( sourceId == -1 ) {
			sourceId = ThemeResolver.getThemeResId( this );
		}
		setToolbarTitle( R.string.Website446939_activity_title );
		
		// Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance( this );
		
		webView = (WebView) findViewById( R.id.webView1 );
		webView.setWebChromeClient( new ChromeClient() );
		if( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled( true );
		}
		webView.setWebViewClient( new PageClient() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		webView.getSettings().setLightTouchEnabled( true );
		webView.getSettings().setDatabaseEnabled( true );
		// Web database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
		webView.getSettings().setDomStorageEnabled( true );
		CookieManager.getInstance().setAcceptCookie( true );
		CookieManager.getInstance().setAcceptFileSchemeCookies( true );
		// Mixed-content mode and third-party cookies are API 21 settings, so older devices skip
		// them.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}
		
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls( zoomEnabled );
		webView.getSettings().setDisplayZoomControls( false );
		webView.getSettings().setSupportZoom( zoomEnabled );
		webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
		webView.getSettings().setUseWideViewPort( zoomEnabled );
		
		// Hands each download to an app through ACTION_VIEW with the server's MIME type; if no
		// activity accepts it, IntentUtils.openUrl gets the URL instead.
		webView.setDownloadListener( new DownloadListener() {
			@Override
			public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength ) {
				Intent i = new Intent( Intent.ACTION_VIEW );
				i.setDataAndType( Uri.parse( url ), mimetype );
				try {
					startActivity( i );
				} catch( ActivityNotFoundException e ) {
					IntentUtils.openUrl( webView.getContext(), url );
				}
				
			}
		});
		
		String navigation_page = "";
		Intent intent = getIntent();
		if( intent != null ) {
			navigation_page = intent.getStringExtra( "com.AlteZo.NAVIGATION_PAGE" );
		}
		if( (navigation_page != null) && !navigation_page.equals( "" ) ) {
			String url = "file:///android_asset/" + "Website446939" + navigation_page;
			webView.loadUrl( url );
		} else {
			if( savedInstanceState != null ) {
				webView.restoreState( savedInstanceState );
			} else {
				webView.loadUrl( getString( R.string.Website446939_webview_content ) );
			}
		}
		
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPosition.CONTENT );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.webview_options_menu, menu );
		// Keeps the item for updateRefreshMenu and onPageFinished; if a load is already running,
		// the item expands at once.
		refreshItem = menu.findItem( R.id.refresh );
		if( loading ) {
			updateRefreshMenu();
		}
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPosition.CONTENT );
	}
	
	@Override
	public void onDestroy() {
		// Nulled after destroy so invokeWebViewMethod, onKeyDown, refresh and onSaveInstanceState
		// skip the dead view.
		if( webView != null ) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back first walks the WebView history; the activity handles the key only when there is no
		// earlier page.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack() ) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case R.id.refresh: {
				if( webView != null ) {
					// Reloads lastUrl instead of reload() because after a failed load the WebView
					// shows about:blank, which lastUrl never holds.
					if( lastUrl != null ) {
						webView.loadUrl( lastUrl );
					} else {
						webView.reload();
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed, so no retry dialog opens
		// while in the background.
		invokeWebViewMethod( "onPause" );
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case REQUEST_ACCESS_LOCATION: {
				// Answers only a pending prompt. It is allowed only if at least one result came
				// back and all are granted: {GRANTED, DENIED} gives false, and an empty array
				// (cancelled request) also gives false.
				if( (geoCallback != null) && (geoOrigin != null) ) {
					boolean valid = grantResults.length > 0;
					for( int value : grantResults ) {
						if( value != PackageManager.PERMISSION_GRANTED ) {
							valid = false;
							break;
						}
					}
					geoCallback.invoke( geoOrigin, valid, false );
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// no pending geolocation prompt: fall through to the default handling
			}
			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie sync and marks the screen visible.
		invokeWebViewMethod( "onResume" );
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if( webView != null ) {
			// Saves the back/forward list so onCreate can restore it when no navigation extra is
			// given.
			webView.saveState( outState );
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
		// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView( R.layout.webview_main );
	}
	
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
			// Grants twice the page's estimate, e.g. an estimated 1,000,000 bytes gives a quota of
			// 2,000,000.
			long size = estimatedSize * 2;
			quotaUpdater.updateQuota( size );
		}

		@Override
		public void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback ) {
			// With the flag on and both permissions held, the origin is allowed at once. Otherwise
			// the callback is stored and permissions are requested, with a rationale dialog first
			// when the system asks for one. OK requests them; Cancel or dismissing denies.
			if( geolocationEnabled ) {
				if( (ContextCompat.checkSelfPermission( Website446939.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission( Website446939.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) ) {
					callback.invoke( origin, true, false );
				} else {
					// Stored because the permission result arrives later in
					// onRequestPermissionsResult, not in this call.
					geoCallback = callback;
					geoOrigin = origin;
					if( ActivityCompat.shouldShowRequestPermissionRationale( Website446939.this, Manifest.permission.ACCESS_FINE_LOCATION ) || ActivityCompat.shouldShowRequestPermissionRationale( Website446939.this, Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
						String message = getString( R.string.location_permission_request );
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								switch( which ) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions( Website446939.this, locationPermissions, REQUEST_ACCESS_LOCATION );
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										geoCallback.invoke( geoOrigin, false, false );
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								geoCallback.invoke( geoOrigin, false, false );
							}
						};
						new android.support.v7.app.AlertDialog.Builder( Website446939.this )
							.setMessage( message )
							.setPositiveButton(android.R.string.ok,  listener )
							.setNegativeButton(android.R.string.cancel,  listener )
							.setOnCancelListener( cancelListener )
							.create().show();
					} else {
						ActivityCompat.requestPermissions( Website446939.this, Website446939.locationPermissions, Website446939.REQUEST_ACCESS_LOCATION );
					}
				}
			} else {
				// With geolocation turned off, every origin is denied without asking the user.
				callback.invoke( origin, false, false );
			}
		}
	}
	
	final class PageClient extends WebViewClient {
		/**
		 * Last URI handled or sent to an app; handleUrl uses it to recover when about:blank is
		 * loaded.
		 */
		String lastUri = "";

		/**
		 * Acts only when the failing URL is the current page (lastUrl), so a failed subresource is
		 * ignored. The page is replaced with about:blank, and the dialog opens only on a resumed
		 * activity that is not finishing.
		 */
		private void showRetryDialog( final WebView view, String url ) {
			if( (lastUrl != null) && lastUrl.equals( url ) ) {
				view.loadUrl( "about:blank" );
				if( resumed && !isFinishing() ) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Website446939.this );
					builder.setTitle( "No Internet connection" );
					builder.setMessage( "Please check your connection and try again." );
					builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							if( lastUrl != null ) {
								// lastUrl still holds the failed page, since onPageStarted never
								// stores about:blank.
								view.loadUrl( lastUrl );
							}
						}
					} );
					builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					} );
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI before trying; returns false and shows a toast when no app can take the
		 * intent.
		 */
		private boolean openExternalUri( Uri uri, String scheme ) {
			lastUri = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent( uri, scheme );
				startActivity( intent );
				return true;
			} catch( Exception e ) {
				Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
				return false;
			}
		}
		
		/**
		 * Returns true when it has dealt with the navigation itself and false to let the WebView
		 * load it. Order matters: app URIs first, then tel, sms, mailto, geo, market and
		 * vnd.youtube, then the intentHandlingEnabled branches.
		 */
		private boolean handleUrl( WebView view, Uri uri ) {
			String scheme = uri.getScheme();
			String strUri = uri.toString();
			if( UriUtils.isAppUri( uri ) ) {
				if( !IntentUtils.openAppUri( Website446939.this, uri ) ) {
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.getDisplayUrl( uri ) ), Toast.LENGTH_SHORT ).show();
				}
				lastUri = uri.toString();
				return true;
			} else if( "tel".equals( scheme ) ) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				startIntent( Intent.ACTION_DIAL, IntentFactory.buildUri( UriUtils.getDialUri( uri ), 5432 ), R.string.dialer_not_available );
				return true;
			} else if( !intentHandlingEnabled && ("sms".equals( scheme ) || "smsto".equals( scheme )) ) {
				openExternalUri( IntentFactory.buildUri( uri, 5432 ), scheme );
				return true;
			} else if( "mailto".equals( scheme ) ) {
				startIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5418 ), R.string.no_email_clients_configured );
				return true;
			} else if( "geo".equals( scheme ) ) {
				startIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5418 ), R.string.no_app_found_to_open_map_location );
				return true;
			} else if( "market".equals( scheme ) ) {
				startIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5432 ), R.string.no_app_found_to_open_market_link );
				return true;
			} else if( "vnd.youtube".equals( scheme ) ) {
				startIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5383 ), R.string.no_app_found_to_open_url );
				return true;
			} else if( !intentHandlingEnabled ) {
				// This internal asset URL always loads in the WebView.
				if( "file:///android_asset/webkit/".equals( strUri ) ) {
					return false;
				} else if( "about:blank".equalsIgnoreCase( strUri ) ) {
					Uri parsedUri = Uri.parse( lastUri );
					boolean linkIsExternal = false;
					if( parsedUri != null ) {
						scheme = parsedUri.getScheme();
						linkIsExternal = ("andromo".equals( scheme ) || "tel".equals( scheme ) || "mailto".equals( scheme ) || "geo".equals( scheme ) || "market".equals( scheme ) || "vnd.youtube".equals( scheme ) || "sms".equals( scheme ) || "smsto".equals( scheme ));
					}
					if( linkIsExternal ) {
						handleUrl( view, parsedUri );
					} else {
						view.loadUrl( lastUri );
					}
					return true;
				} else {
					// Ordinary link: remembered, then loaded by the WebView.
					lastUri = strUri;
					return false;
				}
			} else {
				// Web URIs stay in the WebView; any other is converted by
				// IntentFactory.toExternalUri and opened outside. If a step throws, intentUri
				// tells whether the conversion had already succeeded, which picks the toast and
				// the lastUri value. Every path here except a web URI returns true.
				String strIntentUri = null;
				Uri intentUri = null;
				try {
					if( UriUtils.isWebUri( uri ) ) {
						lastUri = strUri;
						return false;
					}
					intentUri = IntentFactory.toExternalUri( uri );
					strIntentUri = intentUri.toString();
					try {
						IntentUtils.openUrl( view.getContext(), strIntentUri );
					} catch( ActivityNotFoundException e2 ) {
						Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
					}
					lastUri = strIntentUri;
					return true;
				} catch( Exception e ) {
				}
				if( UriUtils.isWebUri( uri ) ) {
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.formatDisplayUrl( UriUtils.getDisplayUrl( uri ) ) ), Toast.LENGTH_SHORT ).show();
				} else if( intentUri != null ) {
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.getDisplayUrl( intentUri ) ), Toast.LENGTH_SHORT ).show();
					lastUri = strIntentUri;
					return true;
				} else {
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.getDisplayUrl( uri ) ), Toast.LENGTH_SHORT ).show();
				}
				lastUri = strUri;
				return true;
			}
		}
		
		/**
		 * Records the URI, then starts the action; on failure it returns false and shows the
		 * message only when errorMessageId is non-zero.
		 */
		private boolean startIntent( String action, Uri uri, int errorMessageId ) {
			lastUri = uri.toString();
			try {
				Intent intent = new Intent( action, uri );
				startActivity( intent );
				return true;
			} catch( Exception e ) {
				if( errorMessageId != 0 ) {
					Toast.makeText( getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT ).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource( WebView view, String url ) {
		}
		
		@Override
		public void onPageFinished( WebView view, String url ) {
			// Ends the loading state, collapses the refresh item and flushes cookies. Clearing
			// history when about:blank finishes empties the back list, so onKeyDown no longer
			// steps back through earlier pages.
			loading = false;
			if( refreshItem != null ) {
				android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
			}
			CookieSyncManager.getInstance().sync();
			if( url.equals( "about:blank" ) ) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			// about:blank is skipped so lastUrl keeps the real page that refresh and retry should
			// reload.
			if( !url.equals( "about:blank" ) ) {
				lastUrl = url;
			}
			loading = true;
			updateRefreshMenu();
		}
		
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			// Both error callbacks lead to showRetryDialog, which compares the URL with lastUrl
			// because errors can also come from subresources.
			showRetryDialog( view, failingUrl );
		}
		
		@TargetApi( android.os.Build.VERSION_CODES.N )
		@Override
		public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
			int errorCode = error.getErrorCode();
			String url = request.getUrl().toString();
			// The newer overload passes a request object; only its URL is used.
			showRetryDialog( view, url );
		}

		@Override
		public boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail ) {
			// Destroys and drops the WebView after its renderer is gone; returning true reports
			// the loss as handled, and later calls are guarded by the null checks.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
			return super.shouldInterceptRequest( view, url );
		}
		
		@TargetApi( android.os.Build.VERSION_CODES.N )
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
			// Both shouldOverrideUrlLoading overloads funnel into handleUrl, so routing stays in
			// one place.
			return handleUrl( view, request.getUrl() );
		}
		
		@SuppressWarnings( "deprecation" )
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			// A null or empty URL is consumed without loading, and lastUri is set to it.
			if( (url == null) || url.equals( "" ) ) {
				lastUri = url;
				return true;
			} else {
				return handleUrl( view, Uri.parse( url ) );
			}
		}
	}
}
