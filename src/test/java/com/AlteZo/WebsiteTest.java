/*
 * Robolectric tests for the web page screen, reached by tapping its item on the dashboard,
 * covering its page load, ads, back key, refresh spinner, phone and mail links, load errors and up
 * navigation. Each test first calls open() to get a set-up screen. The shadow WebView records
 * loads but does not call its client, so follow() and the tests invoke the WebViewClient callbacks
 * themselves, in the order a real WebView would. The back() helper replays a key press the way the
 * window delivers it.
 */
package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private static final String PAGE = "file:///android_asset/Website446850/index.html";
    private static final String NEXT_PAGE = "file:///android_asset/Website446850/page2.html";

    /**
     * Robolectric's application for the test run; string resources and activity checks go through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app, taps the web page's dashboard item and starts the screen it opens. */
    private Website446850 open() {
        // The package's launch intent is passed in, so the dashboard starts as it would from a
        // launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        assertTrue(StartApp.tap(dashboard.getWindow().getDecorView(), app.getString(R.string.Website446850_activity_title)));
        // Robolectric records a started intent without launching it, so the next screen is built
        // from that intent by hand.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Website446850.class.getName(), started.getComponent().getClassName());
        ActivityController<Website446850> controller = Robolectric.buildActivity(Website446850.class, started);
        Website446850 page = controller.setup().get();
        StartApp.settle();
        return page;
    }

    /**
     * Every call looks the WebView up again by its id and returns its shadow, where loads and
     * history are recorded.
     */
    private static ShadowWebView web(Website446850 page) {
        return shadowOf((WebView) page.findViewById(R.id.webView1));
    }

    /** The WebView following a link: the client's answer, then the page's load, as a WebView does. */
    private static boolean follow(Website446850 page, String url) {
        WebView webView = page.findViewById(R.id.webView1);
        WebViewClient client = web(page).getWebViewClient();
        // True means the client handled the link itself, so no load follows and history stays as
        // it was.
        if (client.shouldOverrideUrlLoading(webView, url)) return true;
        client.onPageStarted(webView, url, null);
        // The entry is pushed between the start and finish callbacks, so getUrl and back see the
        // new page once it finishes.
        web(page).pushEntryToHistory(url);
        client.onPageFinished(webView, url);
        return false;
    }

    @Test
    public void opensFromTheDashboardAndLoadsItsPage() {
        Website446850 page = open();
        assertEquals(app.getString(R.string.Website446850_activity_title), page.toolbar.getTitle());
        assertEquals(PAGE, app.getString(R.string.Website446850_webview_content));
        assertEquals(PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void itsAdsComeFromTheAdServiceWhichNeverFills() {
        AdLoader.refresh();
        Website446850 page = open();
        // No banner shows, so the content ad takes no room.
        assertEquals(View.GONE, page.findViewById(R.id.contentAdLayout).getVisibility());
        // AdMob's interstitial failed to load: it dropped its request, and the next network is in turn.
        assertNull(((AdMobInterstitial) AdLoader.interstitials[0]).interstitialAd);
        // After the failed load the turn has moved past AdMob to the disabled slot; one more
        // refresh brings it back to AdMob.
        assertTrue(AdLoader.interstitials[AdLoader.current] instanceof DisabledInterstitial);
        AdLoader.refresh();
        assertTrue(AdLoader.interstitials[AdLoader.current] instanceof AdMobInterstitial);
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Website446850 page = open();
        // The first page goes into history first, so there is an entry to go back to once the
        // second page is followed.
        web(page).pushEntryToHistory(PAGE);
        assertFalse(follow(page, NEXT_PAGE));

        assertTrue(back(page));
        assertEquals(PAGE, page.webView.getUrl());
        assertFalse(page.isFinishing());

        // History now has nothing to go back to, so this press must finish the screen.
        back(page);
        assertTrue(page.isFinishing());
    }

    /** Presses back: the key goes down, and up, tracked when the down was (as the window dispatches it). */
    private static boolean back(Website446850 page) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        boolean handled = page.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        // An activity handles back on key up only if the up event is tracking. That holds only
        // when onKeyDown asked for tracking on the down event, so the flag is carried over from
        // it.
        int tracking = (down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0 ? KeyEvent.FLAG_TRACKING : 0;
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, tracking));
        return handled;
    }

    @Test
    public void refreshShowsItsSpinnerWhileThePageLoads() {
        Website446850 page = open();
        MenuItem refresh = page.toolbar.getMenu().findItem(R.id.refresh);
        WebView webView = page.webView;
        WebViewClient client = web(page).getWebViewClient();

        client.onPageStarted(webView, NEXT_PAGE, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, NEXT_PAGE);
        assertFalse(refresh.isActionViewExpanded());

        // Loading a blank page first means the NEXT_PAGE seen afterwards comes from the refresh,
        // not from the earlier callbacks.
        webView.loadUrl("about:blank");
        assertTrue(page.onOptionsItemSelected(refresh));
        assertEquals(NEXT_PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void phoneAndMailLinksOpenTheirApps() {
        Website446850 page = open();
        // Returning true shows the client kept the link away from the WebView; the dial intent it
        // started is checked next.
        assertTrue(follow(page, "tel:+15550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(follow(page, "mailto:info@example.com"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());
    }

    @Test
    public void aLinkNoAppCanOpenShowsAToast() {
        Website446850 page = open();
        // With activity checks on, starting an intent that no activity resolves throws instead of
        // being recorded, which leads to the toast path.
        shadowOf(app).checkActivities(true);
        assertTrue(follow(page, "mailto:info@example.com"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadOffersRetry() {
        Website446850 page = open();
        WebView webView = page.webView;
        WebViewClient client = web(page).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // On the error the screen replaces the page with a blank one before offering to retry.
        assertEquals("about:blank", web(page).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload may be posted rather than run at once, so pending work is run before
        // the check.
        StartApp.settle();
        assertEquals(PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void upGoesToTheDashboard() {
        Website446850 page = open();
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // Up both starts the dashboard and finishes this screen.
        assertTrue(page.isFinishing());
    }
}
