/*
 * Tests the track info dialog and the two background tasks that fill it. The dialog tests open the
 * dashboard, start Radio181753 from the intent it records, long-press a row, pick the track info
 * item, and let AppServices run the fetch before reading the dialog's views. The task tests run
 * StreamInfoTask and HttpTrackInfoTask directly against an in-process HttpServer that answers from
 * the files map. Each task test therefore puts its bytes into files first, executes the task, and
 * reads the callback's record only after finish has drained the main looper. ID3 tags are built
 * byte by byte with frame, synchsafe and id3v2.
 */
package com.AlteZo;

import static com.AlteZo.StationScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import com.AlteZo.stubs.RadioServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test gets a fresh instance and a fresh server on its own port, so files and ranges start
 * empty and rangesServed starts true.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Files by path. /7.html is served only to "Mozilla" agents, as SHOUTcast v1 does. */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every Range header asked for an existing file, in arrival order; the ID3v1 test expects
     * exactly one tail request.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * When false, serve still records the Range header but answers 200 with the whole body, which
     * pushes the task onto reading the full file.
     */
    private boolean rangesServed = true;
    private HttpServer server;
    /**
     * Root URL with the port the system picked, known only after the server is bound.
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context for every path, so serve alone decides each answer from files.
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Delay 0 closes the listener at once, before the next test binds its own.
        server.stop(0);
    }

    /**
     * Answers from files: 404 with no body for an unknown path, or for /7.html asked by a
     * non-Mozilla agent; otherwise 200 with the full body, or 206 with the last n bytes for a
     * suffix range "bytes=-n". Example: a 728-byte file and "bytes=-128" give n = 128, bytes 600
     * to 727 and Content-Range "bytes 600-727/728".
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (body == null || (path.equals("/7.html") && (agent == null || !agent.startsWith("Mozilla")))) {
            body = new byte[0];
            code = 404;
        } else if (range != null) {
            // The request is logged before rangesServed is checked, so a test can see the task
            // asked even when the server ignores it.
            ranges.add(range);
            if (rangesServed && range.startsWith("bytes=-")) {
                // substring(7) drops "bytes=-"; the clamp keeps a suffix longer than the file from
                // giving a negative start, so it returns the whole file instead.
                int n = Math.min(body.length, Integer.parseInt(range.substring(7)));
                body = Arrays.copyOfRange(body, body.length - n, body.length);
                // files.get(path) is used because body now holds only the tail and its length
                // would be n, not the file's length.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + (files.get(path).length - n) + "-" + (files.get(path).length - 1) + "/" + files.get(path).length);
                code = 206;
            }
        }
        // For HttpServer, -1 means no body follows, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Waits for the running task's end, then runs its onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks the test thread until doInBackground ends; after 15 seconds get throws and the
        // test fails.
        task.get(15, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, which only runs it when idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each callback as a string in call order, so a test can assert an error and the
     * onLoaded that follows it, plus the last status delivered.
     */
    private static final class StatusLog implements StreamInfoTask.LoadCallback {
        final List<String> calls = new ArrayList<>();
        ShoutcastStatus status;

        @Override
        public void onLoaded(ShoutcastStatus status) {
            this.status = status;
            calls.add("loaded");
        }

        @Override
        public void onError(String html, int code) {
            // html holds the URL the task was given, as the expected strings in the status tests
            // show.
            calls.add("error " + code + " " + html);
        }
    }

    /**
     * A null page leaves /7.html absent, so the server answers 404; the task is pointed at the
     * stream URL "/;stream.mp3" and must find the status page itself.
     */
    private StatusLog status(String page) throws Exception {
        if (page != null) {
            files.put("/7.html", page.getBytes(StandardCharsets.UTF_8));
        }
        StatusLog log = new StatusLog();
        finish(new StreamInfoTask(log).execute(base + "/;stream.mp3"));
        return log;
    }

    private TrackInfo tags(byte[] file) throws Exception {
        files.put("/song.mp3", file);
        // Seeded with a non-null value so a callback that delivers null can be told apart from one
        // that never ran.
        final TrackInfo[] result = {new TrackInfo()};
        finish(new HttpTrackInfoTask(info -> result[0] = info).execute(base + "/song.mp3"));
        return result[0];
    }

    // ID3 test data: silent audio bytes between the tags
    private static final byte[] AUDIO = new byte[600];

    static {
        // Puts the two bytes 0xFF 0xFB at the start of each 100-byte block, six pairs in 600
        // bytes; all other bytes stay zero.
        for (int i = 0; i < AUDIO.length; i += 100) {
            AUDIO[i] = (byte) 0xFF;
            AUDIO[i + 1] = (byte) 0xFB;
        }
    }

    /**
     * Lays out one ID3v2 frame: 4-byte id, 4-byte size, two zero flag bytes, the encoding byte,
     * then text. The size counts the encoding byte plus text, so latin1("Album\0"), 6 bytes, gives
     * 7. Version 4 writes the size synchsafe, any other version as a plain big-endian int.
     */
    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(version == 4 ? synchsafe(size) : new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
        out.writeBytes(new byte[]{0, 0, (byte) encoding});
        out.writeBytes(text);
        return out.toByteArray();
    }

    /**
     * Splits size into four 7-bit groups with each byte's top bit clear. Example: the v2.4 album
     * frame has 192 text bytes plus 1, so 193 = 1 * 128 + 65 gives 0, 0, 1, 65, where a plain int
     * would give 0, 0, 0, 193. Bits above 28 are lost.
     */
    private static byte[] synchsafe(int size) {
        return new byte[]{(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)};
    }

    /**
     * Header is "ID3", the major version, revision 0 and flags 0, then the synchsafe size of
     * frames plus padding; AUDIO follows the tag, so the tag is never the whole file.
     */
    private static byte[] id3v2(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            body.writeBytes(f);
        }
        // The header size counts these 16 zero bytes as part of the tag.
        body.writeBytes(new byte[16]); // padding
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
        out.writeBytes(synchsafe(body.size()));
        out.writeBytes(body.toByteArray());
        out.writeBytes(AUDIO);
        return out.toByteArray();
    }

    /** UTF-16 with a little-endian byte order mark, as Windows tools write it. */
    private static byte[] utf16le(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFE});
        out.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
        return out.toByteArray();
    }

    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // The jobs: the track info dialog of Radio181753, opened from the dashboard, over the stand-in
    // radio server (stubs/RadioServer): its live stream, an HTTP file, the bundled asset, and the
    // relay and web radio whose servers give no status.

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;
    /**
     * Set by openStation; the dialog tests read them after it.
     */
    private Radio181753 station;

    /**
     * AppServices starts before any activity; each setup is followed by settle so posted work is
     * done before the next step.
     */
    private void openStation() {
        services = AppServices.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        // The dashboard must show a row with the station's activity title, or the test stops here.
        assertTrue(StartApp.tap(dashboard.getWindow().getDecorView(), app.getString(R.string.Radio181753_activity_title)));
        // getNextStartedActivity hands back the intent the tap recorded, since Robolectric does
        // not launch activities itself.
        station = Robolectric.buildActivity(Radio181753.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        StartApp.settle();
    }

    /** Long-presses the track's row and picks "Track info" from its context menu. */
    private void pickTrackInfo(int position) {
        View row = StartApp.item((RecyclerView) station.findViewById(R.id.recycler), position);
        assertTrue(row.performLongClick());
        // Runs the work the long click posted, so the context menu dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is a framework AlertDialog, unlike the support-library info dialog
        // trackInfo expects.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Matches by label, not index, so the menu order may change without breaking the tests.
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no Track info in the context menu");
    }

    /** The info dialog (dialog 2) once the progress dialog's fetch has ended. */
    private Dialog trackInfo(int position) {
        pickTrackInfo(position);
        // services.run() drives the fetch the progress dialog waits on; only then is the latest
        // dialog the shown info dialog.
        services.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStatus() {
        openStation();
        Dialog info = trackInfo(0);
        // The title joins the station name, a blank line and the song on air with the platform
        // line separator.
        String separator = System.getProperty("line.separator");
        String title = shown(info, R.id.title_text);
        assertTrue(title, title.startsWith("Stand-in Live" + separator + separator));
        // The live stream may be playing any track, so the title passes if it ends with any known
        // track title.
        boolean onAir = false;
        for (RadioServer.Track track : RadioServer.TRACKS) {
            onAir |= title.endsWith(separator + track.title);
        }
        assertTrue(title, onAir);
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + separator));
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
        // tags lists title, artist, album and year; for the live stream only the title slot is
        // filled.
        assertEquals(Arrays.asList(null, null, null), StationScreens.tags(info).subList(1, 4));
        assertEquals("The live stream of the stand-in radio", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnHttpFileShowsItsTags() {
        openStation();
        Dialog info = trackInfo(1);
        RadioServer.Track track = RadioServer.TRACKS[0];
        assertEquals(Arrays.asList(track.title, track.artist, track.album, track.year), StationScreens.tags(info));
        // A plain file has no server status, so the status view shows nothing and shown gives
        // null.
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("A track to play, share, keep or set as a ringtone", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheBundledAssetShowsItsTags() {
        openStation();
        Dialog info = trackInfo(2);
        assertEquals(Arrays.asList("Bundled Tune", "AlteZo Band", "Placeholder Album", "2019"), StationScreens.tags(info));
        assertEquals("A track bundled with the app (assets/Radio181753)", shown(info, R.id.description_text));
    }

    @Test
    public void aServerWithoutStatusShowsTheBasicInfo() {
        openStation();
        Dialog info = trackInfo(3);
        assertEquals(Arrays.asList("Stand-in Relay", null, null, null), StationScreens.tags(info));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("The live stream through a relay that has no status page", shown(info, R.id.description_text));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotAskedAgain() {
        openStation();
        Dialog info = trackInfo(4);
        assertEquals(Arrays.asList("Stand-in Web Radio", null, null, null), StationScreens.tags(info));
        assertNull(shown(info, R.id.shoutcast_text));
        // The activity keeps the URL whose status failed in lastBadHtml; here that is the web
        // radio stream URL.
        assertEquals(RadioServer.webRadioStreamUrl(), station.lastBadHtml);
        // button1 is the dialog's positive button, which ends this round before the track is asked
        // again.
        info.findViewById(android.R.id.button1).performClick();

        // Asked again, the basic info shows at once: no fetch starts.
        pickTrackInfo(4);
        shadowOf(Looper.getMainLooper()).idle();
        // With no pendingTask no fetch was started; the same dialog shows again, titled with the
        // station name alone.
        assertNull(station.pendingTask);
        assertTrue(info.isShowing());
        assertEquals("Stand-in Web Radio", shown(info, R.id.title_text));
    }

    // The rules of the tasks, against a small HTTP server of the test's own.

    @Test
    public void statusPageGivesItsSevenFieldsWithCommasInTheSongTitle() throws Exception {
        // The first six fields are numbers; everything from the seventh on, commas included, is
        // the song title.
        StatusLog log = status("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,500,9,128,Artist - Song, Part 2</body></html>");

        assertEquals(Arrays.asList("loaded"), log.calls);
        ShoutcastStatus s = log.status;
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128),
                Arrays.asList(s.currentListeners, s.streamStatus, s.peakListeners, s.maxListeners, s.uniqueListeners, s.bitrate));
        assertEquals("Artist - Song, Part 2", s.getSongTitle());
    }

    @Test
    public void aPageThatIsNotAStatusIsErrorMinus3ThenEmpty() throws Exception {
        // Fewer than seven fields give error -3, and onLoaded follows with the empty status.
        StatusLog fewFields = status("<html><body>Server is full, try later</body></html>");
        assertEquals(Arrays.asList("error -3 " + base + "/;stream.mp3", "loaded"), fewFields.calls);
        // assertSame: the callback must receive the very object ShoutcastStatus.empty() returns.
        assertSame(ShoutcastStatus.empty(), fewFields.status);

        // Seven fields that do not parse as numbers are also error -3.
        StatusLog notNumbers = status("<html><body>a,b,c,d,e,f,g</body></html>");
        assertEquals("error -3 " + base + "/;stream.mp3", notNumbers.calls.get(0));
        assertSame(ShoutcastStatus.empty(), notNumbers.status);
    }

    @Test
    public void noStatusPageIsErrorMinus1AndNoServerIsMinus2() throws Exception {
        // No /7.html in files means a 404, which the task reports as error -1.
        StatusLog none = status(null);
        assertEquals(Arrays.asList("error -1 " + base + "/;stream.mp3", "loaded"), none.calls);
        assertSame(ShoutcastStatus.empty(), none.status);

        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the connection
        // fails: error -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StatusLog down = new StatusLog();
        finish(new StreamInfoTask(down).execute("http://127.0.0.1:" + closedPort + "/stream"));
        assertEquals(Arrays.asList("error -2 http://127.0.0.1:" + closedPort + "/stream", "loaded"), down.calls);
        assertSame(ShoutcastStatus.empty(), down.status);
    }

    @Test
    public void id3v23TextFramesInLatin1AndUtf16() throws Exception {
        // v2.3 frames carry plain 32-bit sizes. TIT2 is Latin-1 (encoding 0), TPE1 is UTF-16 with
        // a byte order mark (encoding 1), COMM must be skipped, TALB's trailing NUL must be
        // dropped, and TYER gives the year.
        TrackInfo info = tags(id3v2(3,
                frame(3, "TIT2", 0, latin1("Caf\u00e9 Song")),
                frame(3, "TPE1", 1, utf16le("Ren\u00e9e")),
                frame(3, "COMM", 0, latin1("eng\0ignored")),
                frame(3, "TALB", 0, latin1("Album\0")),
                frame(3, "TYER", 0, latin1("1999"))));

        assertEquals("Caf\u00e9 Song", info.title);
        assertEquals("Ren\u00e9e", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void id3v24SynchsafeSizesUtf8AndRecordingDate() throws Exception {
        String album = "Long album name ".repeat(12); // over 127 bytes: a synchsafe frame size
        // Encoding 3 is UTF-8 and 2 is UTF-16BE without a byte order mark; TDRC holds a full date,
        // of which only the year must be kept.
        TrackInfo info = tags(id3v2(4,
                frame(4, "TIT2", 3, "\u00dcber".getBytes(StandardCharsets.UTF_8)),
                frame(4, "TALB", 3, album.getBytes(StandardCharsets.UTF_8)),
                frame(4, "TPE2", 2, "Band".getBytes(StandardCharsets.UTF_16BE)),
                frame(4, "TDRC", 0, latin1("2004-05-01"))));

        assertEquals("\u00dcber", info.title);
        // The album's trailing space must be trimmed.
        assertEquals(album.trim(), info.album);
        assertEquals("Band", info.artist); // TPE2 stands in for a missing TPE1
        assertEquals("2004", info.year);
    }

    @Test
    public void id3v1AtTheEndIsReadWithARangeRequestOrFromTheWholeFile() throws Exception {
        // An ID3v1 tag fills the file's last 128 bytes: "TAG", then 30-byte title, artist and
        // album fields at 3, 33 and 63, and a 4-byte year at 93; unused bytes stay zero.
        byte[] v1 = new byte[128];
        System.arraycopy(latin1("TAG"), 0, v1, 0, 3);
        System.arraycopy(latin1("Old Song"), 0, v1, 3, 8);
        // The trailing spaces in the artist field must be trimmed away.
        System.arraycopy(latin1("Old Artist   "), 0, v1, 33, 13);
        System.arraycopy(latin1("Old Album"), 0, v1, 63, 9);
        System.arraycopy(latin1("1987"), 0, v1, 93, 4);
        // AUDIO then the tag: 728 bytes in all, with the tag at offset 600.
        byte[] file = Arrays.copyOf(AUDIO, AUDIO.length + 128);
        System.arraycopy(v1, 0, file, AUDIO.length, 128);

        TrackInfo info = tags(file);
        // Exactly one suffix request, for the last 128 bytes.
        assertEquals(Arrays.asList("bytes=-128"), ranges);
        assertEquals(Arrays.asList("Old Song", "Old Artist", "Old Album", "1987"),
                Arrays.asList(info.title, info.artist, info.album, info.year));

        // Now the server sends all 728 bytes with 200; the tag must still be found at the end of
        // the full body.
        rangesServed = false;
        assertEquals("Old Song", tags(file).title);
    }

    @Test
    public void noTagsGiveNull() throws Exception {
        // Audio with no tag at all gives null.
        assertNull(tags(AUDIO));
        // A tag whose only frame is a comment counts as no tags.
        assertNull(tags(id3v2(3, frame(3, "COMM", 0, latin1("eng\0just a comment")))));
        // With files cleared the request is a 404; the callback still runs, with null.
        files.clear();
        final TrackInfo[] result = {new TrackInfo()};
        finish(new HttpTrackInfoTask(info -> result[0] = info).execute(base + "/missing.mp3"));
        assertNull(result[0]);
    }
}
