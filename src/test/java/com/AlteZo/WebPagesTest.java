/*
 * Tests the Website activities, reached from the dashboard and also built directly by id, on
 * Robolectric's WebView. Since that WebView renders nothing, pageLoads plays the engine's part by
 * pushing a history entry and firing the client's start and finish callbacks, which lets back and
 * refresh be checked. open builds an activity from its class name, optionally with a navigation
 * page extra and a saved state, and loadedBy reads the URL the new activity's WebView loaded last.
 * The later tests pin down where variants differ: checks on the navigation page path, restoring
 * saved pages, links no app can open, and a crashed renderer.
 */
package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web pages: opened from the dashboard, their page, back and refresh; where variants differ. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Fourteen ids; 446850 is kept apart and added where a test needs it.
     */
    private static final String[] PAGES = {"446857", "446863", "446866", "446870", "446873", "446923",
            "446937", "446938", "446939", "446942", "446950", "446952", "446955", "446956"};

    /** What the WebView engine does for a page that loads: history entry, start and finish. */
    private static void pageLoads(WebView webView, String url) {
        // The test adds the history entry and calls the client's callbacks itself; nothing else
        // would call them.
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(url);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    @Test
    public void everyWebPageOpensFromTheDashboardLoadsItsPageGoesBackAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));

        List<String> opened = new ArrayList<>();
        for (int position = 0; position < classes.size(); position++) {
            // Only rows whose class has the Website prefix are web pages; others are skipped, but
            // position still indexes both resource arrays.
            if (!classes.get(position).startsWith("com.AlteZo.Website")) continue;
            // The id is the class name's suffix, so com.AlteZo.Website446863 gives 446863.
            String id = classes.get(position).substring("com.AlteZo.Website".length());
            opened.add(id);
            StartApp.item(list, position).performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(id, "com.AlteZo.Website" + id, intent.getComponent().getClassName());
            // Builds the activity from the recorded intent, since Robolectric does not start it.
            Activity page = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            StartApp.settle();
            // The page's title must equal the dashboard row's title at the same position.
            assertEquals(id, titles[position], page.getTitle().toString());

            WebView webView = page.findViewById(R.id.webView1);
            ShadowWebView shadow = shadowOf(webView);
            // The first load is index.html in the asset folder named after the id.
            String start = "file:///android_asset/Website" + id + "/index.html";
            assertEquals(id, start, shadow.getLastLoadedUrl());
            try (InputStream in = page.getAssets().open("Website" + id + "/index.html")) {
                // The asset must open and its first byte must be read and non-zero.
                assertTrue(id, in.read() > 0);
            }
            pageLoads(webView, start);

            // a link to the next page is left to the WebView, which loads it
            String next = "file:///android_asset/Website" + id + "/page2.html";
            // false means the client does not take the link over, leaving the WebView to load it.
            assertFalse(id, shadow.getWebViewClient().shouldOverrideUrlLoading(webView, next));
            webView.loadUrl(next);
            pageLoads(webView, next);

            // back walks the history
            assertTrue(id, page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(id, start, webView.getUrl());
            // Replays the engine's callbacks for the page back brought up.
            pageLoads(webView, start);

            // refresh loads the page again, with the spinner in the refresh item while it loads
            MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(id, page.onOptionsItemSelected(refresh));
            // Refresh loads the start page again.
            assertEquals(id, start, shadow.getLastLoadedUrl());
            // The refresh item's action view is expanded from page start until page finish.
            shadow.getWebViewClient().onPageStarted(webView, start, null);
            assertTrue(id, refresh.isActionViewExpanded());
            shadow.getWebViewClient().onPageFinished(webView, start);
            assertFalse(id, refresh.isActionViewExpanded());
        }
        // the 15 web pages: 446850 and the 14 here
        assertEquals(opened.toString(), 15, opened.size());
        assertTrue(opened.toString(), opened.containsAll(Arrays.asList(PAGES)));
    }

    /**
     * Builds, creates, starts and resumes the Website activity for id; navigationPage goes in as
     * the NAVIGATION_PAGE extra when not null, and a non-null savedState is handed to setup so the
     * activity restores from it.
     */
    private static Activity open(String id, String navigationPage, Bundle savedState) throws Exception {
        Class<? extends Activity> cls = Class.forName("com.AlteZo.Website" + id).asSubclass(Activity.class);
        Intent intent = new Intent().setClassName("com.AlteZo", cls.getName());
        if (navigationPage != null) intent.putExtra("com.AlteZo.NAVIGATION_PAGE", navigationPage);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        return (savedState == null ? controller.setup() : controller.setup(savedState)).get();
    }

    private static String loadedBy(String id, String navigationPage) throws Exception {
        return shadowOf((WebView) open(id, navigationPage, null).findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void aNavigationPageLoadsFromTheAssetFolderButNoDotDotLeavesIt() throws Exception {
        // For these six a plain relative page loads from the variant's own folder, while a path
        // that climbs with ".." is refused and index.html loads instead;
        // "/../Website446850/page2.html" would reach another page's folder.
        for (String id : new String[] {"446857", "446873", "446938", "446952", "446955", "446956"}) {
            String folder = "file:///android_asset/Website" + id;
            assertEquals(id, folder + "/page2.html", loadedBy(id, "/page2.html"));
            assertEquals(id, folder + "/index.html", loadedBy(id, "/../Website446850/page2.html"));
        }
        // these take a backslash for a separator too
        for (String id : new String[] {"446873", "446938", "446952", "446955", "446956"}) {
            assertEquals(id, "file:///android_asset/Website" + id + "/index.html",
                    loadedBy(id, "/..\\Website446850/page2.html"));
        }
        // these trim the segments
        for (String id : new String[] {"446952", "446955"}) {
            assertEquals(id, "file:///android_asset/Website" + id + "/index.html",
                    loadedBy(id, "/ .. /Website446850/page2.html"));
        }
    }

    @Test
    public void aRejectedNavigationPageRestoresTheSavedPagesOnlyWhereTheVariantSaysSo() throws Exception {
        // Shows page2 in a first instance, saves its state, then opens a second instance with a
        // rejected navigation page and that state.
        for (String id : new String[] {"446857", "446873", "446956", "446938", "446952", "446955"}) {
            String next = "file:///android_asset/Website" + id + "/page2.html";
            ActivityController<? extends Activity> first = Robolectric.buildActivity(
                    Class.forName("com.AlteZo.Website" + id).asSubclass(Activity.class)).setup();
            // Puts page2 into the first WebView's history so the saved state differs from the
            // index page.
            pageLoads((WebView) first.get().findViewById(R.id.webView1), next);
            Bundle state = new Bundle();
            first.saveInstanceState(state);

            WebView webView = open(id, "/../x.html", state).findViewById(R.id.webView1);
            // Only these three go back to the saved page; the others load index.html.
            boolean restores = id.equals("446857") || id.equals("446873") || id.equals("446956");
            assertEquals(id, restores ? next : "file:///android_asset/Website" + id + "/index.html", webView.getUrl());
        }
    }

    @Test
    public void website446857LeavesALinkNoAppCanOpenToTheWebViewWhereOthersConsumeIt() throws Exception {
        // checkActivities(true) makes startActivity throw when no activity matches, so tel: and
        // mailto: links find no app here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity page = open("446857", null, null);
        WebView webView = page.findViewById(R.id.webView1);
        // 446857 shows a toast and returns false, leaving the link to the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals("No phone app is available", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@example.com"));
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());

        Activity other = open("446863", null, null);
        WebView otherView = other.findViewById(R.id.webView1);
        // 446863 shows the same toast but returns true, consuming the link.
        assertTrue(shadowOf(otherView).getWebViewClient().shouldOverrideUrlLoading(otherView, "tel:5550100"));
        assertEquals("No phone app is available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyWebPageLeavesOnBackAfterItsRendererCrashed() throws Exception {
        // A detail that always reports a crash.
        RenderProcessGoneDetail crashed = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        List<String> ids = new ArrayList<>(Arrays.asList(PAGES));
        ids.add("446850");
        for (String id : ids) {
            Activity page = open(id, null, null);
            WebView webView = page.findViewById(R.id.webView1);
            // true tells the system the app handled the lost renderer, so the app's process is not
            // killed.
            assertTrue(id, shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, crashed));

            // A full press, down then up, through dispatchKeyEvent; after it every page must be
            // finishing.
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(id, page.isFinishing());
        }
    }

    @Test
    public void website446857BackAfterTheRendererIsGoneLeavesThePage() throws Exception {
        Activity page = open("446857", null, null);
        WebView webView = page.findViewById(R.id.webView1);
        // The client also handles a null detail, returns true and destroys its WebView.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // Back must then finish the page even though its WebView is destroyed.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }
}
