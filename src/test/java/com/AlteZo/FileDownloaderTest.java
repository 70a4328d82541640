/*
 * Runs the FileDownloader service against a local HTTP server and records every broadcast it
 * sends, to check a full download, content-type refusal, cancellation and a truncated body. setUp
 * starts a server on a free loopback port with four paths: a complete audio body, an HTML page, a
 * body that stalls part way until the test releases it, and a body that stops short of its
 * declared length. It then registers one local receiver for the five downloader actions, which
 * fills the shared received list. Tests start the service with intents from download() and poll
 * with await(), which runs the main looper so queued broadcasts get delivered.
 */
package com.AlteZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Sizes are built from MiB so they line up with the byte counts asserted below, e.g. 2 * MIB =
     * 2097152.
     */
    private static final int MIB = 1024 * 1024;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the receiver as broadcasts arrive and never cleared, so counts from all() cover
     * the whole test.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler after its first 3 MiB; counted down by the cancel test and again
     * in tearDown, where a second count-down does nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /**
     * Deterministic pattern, so a downloaded file can be compared byte for byte with a fresh call
     * of the same size.
     */
    private static byte[] body(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the actual port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            byte[] b = body(2 * MIB + 1000);
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length, 2 MiB + 1000 = 2098152 bytes, gives the downloader a known
            // total; the first test expects progress at 2097152 and at 2098152.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.createContext("/page.html", ex -> {
            byte[] b = "<html></html>".getBytes("UTF-8");
            // Mixed case with a charset parameter: the refusal test still expects this to match
            // the unacceptable text/html entry.
            ex.getResponseHeaders().set("Content-Type", "Text/HTML; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        // Sends the first 3 MiB of 5, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", ex -> {
            byte[] b = body(5 * MIB);
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b, 0, 3 * MIB);
                o.flush();
                // Blocks the handler thread until the test or tearDown counts the latch down.
                release.await();
                o.write(b, 3 * MIB, 2 * MIB);
            } catch (Exception e) {
                // the client went away
            }
        });
        // Promises 3 MiB and closes after 1.
        server.createContext("/cut.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 3 MiB (3145728 bytes) but writes only 1 MiB (1048576) before closing, which
            // the last test expects reported with both exact counts.
            ex.sendResponseHeaders(200, 3 * MIB);
            OutputStream o = ex.getResponseBody();
            o.write(body(MIB));
            o.flush();
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.AlteZo.FileDownloader.broadcast." + a);
        }
        // The default category is added as well, so the filter also matches broadcasts that carry
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a blocked /slow.mp3 handler finish before the server
        // stops with no grace delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds one start intent: a source URL on the local server, the target path, an Accept header
     * asking for audio, and text/html listed as a type to refuse.
     */
    private Intent download(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra("com.AlteZo.extra.FROM_URI", base + path);
        intent.putExtra("com.AlteZo.extra.TO_PATH", to.getAbsolutePath());
        intent.putExtra("com.AlteZo.extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra("com.AlteZo.extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /**
     * Filters received by full action name, keeping arrival order.
     */
    private List<Intent> all(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().equals("com.AlteZo.FileDownloader.broadcast." + action)) result.add(i);
        }
        return result;
    }

    /** Runs the main looper, as the phone would, until count broadcasts of action have arrived. */
    private Intent await(String action, int count) throws InterruptedException {
        // Gives up after 20 seconds, failing with everything received so far.
        long deadline = System.currentTimeMillis() + 20000;
        while (all(action).size() < count) {
            if (System.currentTimeMillis() > deadline) fail("no " + action + " in " + received);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // count is 1-based: await("ERROR", 1) returns the first ERROR broadcast.
        return all(action).get(count - 1);
    }

    @Test
    public void intentDownloadsFileWithProgressAndRefusesHtml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = download("/song.mp3", folder.newFile("song.mp3"));
        // Fails unless the manifest declares the service, so the intent resolves.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));

        ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class, intent).create();
        // Flags 0 and startId 1 mimic a system start; the result arrives asynchronously, hence the
        // wait with await.
        service.startCommand(0, 1);

        Intent done = await("DOWNLOADED", 1);
        File song = new File(folder.getRoot(), "song.mp3");
        assertEquals(song.getAbsolutePath(), done.getStringExtra("com.AlteZo.extra.TO_PATH"));
        assertArrayEquals(body(2 * MIB + 1000), Files.readAllBytes(song.toPath()));
        assertEquals(1, all("DOWNLOADING").size());
        List<Intent> progress = all("PROGRESS");
        // Exactly two progress broadcasts for 2098152 bytes: one at the 2 MiB mark and a final one
        // at the full length that also carries the total.
        assertEquals(2, progress.size());
        assertEquals(2L * MIB, progress.get(0).getLongExtra("com.AlteZo.extra.PROGRESS_BYTES", -1));
        assertEquals(2L * MIB + 1000, progress.get(1).getLongExtra("com.AlteZo.extra.PROGRESS_BYTES", -1));
        assertEquals(2L * MIB + 1000, progress.get(1).getLongExtra("com.AlteZo.extra.TOTAL_BYTES", -1));

        File page = new File(folder.getRoot(), "page.html");
        // withIntent reuses the same service instance for a second start with startId 2, so the
        // earlier DOWNLOADED must remain the only one.
        service.withIntent(download("/page.html", page)).startCommand(0, 2);
        Intent error = await("ERROR", 1);
        assertEquals(base + "/page.html", error.getStringExtra("com.AlteZo.extra.FROM_URI"));
        assertEquals("Unacceptable content-type.", error.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE"));
        // A refused download must leave no file at its target path.
        assertFalse(page.exists());
        assertEquals(1, all("DOWNLOADED").size());
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
        File to = new File(folder.getRoot(), "slow.mp3");
        Intent intent = download("/slow.mp3", to);
        ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class, intent).create();
        service.startCommand(0, 1);
        // One progress broadcast means data is flowing while the server handler is blocked after 3
        // MiB, so the cancel arrives mid-transfer.
        await("PROGRESS", 1);

        Intent cancel = new Intent("com.AlteZo.FileDownloader.action.CANCEL", null,
                RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The cancel intent carries the same FROM_URI as the running download.
        cancel.putExtra("com.AlteZo.extra.FROM_URI", base + "/slow.mp3");
        service.withIntent(cancel).startCommand(0, 2);
        // Handling the cancel must make the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Releasing the server after destroying the service lets the transfer resume, so the test
        // can see the worker stop instead of finishing.
        release.countDown();

        // The cancel request sends the one CANCELLED; the worker, once stopped, sends no other.
        await("CANCELLED", 1);
        // The partial file is removed asynchronously, so poll up to 20 seconds for it to
        // disappear.
        long deadline = System.currentTimeMillis() + 20000;
        while (to.exists()) {
            if (System.currentTimeMillis() > deadline) fail("partial file kept");
            Thread.sleep(10);
        }
        // A short pause and one more looper pass give any late broadcast the chance to arrive
        // before the counts are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, all("CANCELLED").size());
        assertFalse(to.exists());
        // Only the progress seen before the cancel; none may follow it.
        assertEquals(1, all("PROGRESS").size());
        assertTrue(all("DOWNLOADED").isEmpty());
        assertTrue(all("ERROR").isEmpty());
    }

    @Test
    public void bodyCutShortIsAnErrorAndLeavesNoFile() throws Exception {
        File to = new File(folder.getRoot(), "cut.mp3");
        // The service is reachable only through this chained call, so the test observes it solely
        // through its broadcasts.
        Robolectric.buildService(FileDownloader.class, download("/cut.mp3", to)).create().startCommand(0, 1);

        Intent error = await("ERROR", 1);
        // 1048576 is the 1 MiB actually written and 3145728 the 3 MiB declared by the /cut.mp3
        // handler.
        assertEquals("Connection closed after 1048576 of 3145728 bytes",
                error.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE"));
        assertFalse(to.exists());
        assertTrue(all("DOWNLOADED").isEmpty());
    }
}
