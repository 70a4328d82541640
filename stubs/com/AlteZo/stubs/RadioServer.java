/*
 * STAND-IN, not part of the app: a small local radio server, because the stations' own servers
 * cannot be had here. It listens on 127.0.0.1 at the port of the setting "radio.port" (default
 * 18753, the port the stations' placeholder track arrays point at) and serves:
 *   /stream             an endless MP3 stream (silent frames, paced in real time), "Stand-in Live";
 *   /7.html             the SHOUTcast status page, from the server's own state: current listeners,
 *                       stream status, peak listeners, max listeners, unique listeners, bitrate,
 *                       song title, in <html><body>...</body></html>;
 *   /tracks/NAME.mp3    short MP3 files with ID3v2.3 tags (title, artist, album, year), made here;
 *   /lists/evening.m3u  an M3U list of two of those tracks.
 * Anything else is 404. Two more servers of the same stream answer at the next ports: a relay
 * (port + 100) whose /7.html is 404, and a web radio (port + 101) whose /7.html is a plain web page,
 * not a status page. All audio is generated in this file; nothing is fetched.
 */
package com.AlteZo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioServer {

    /** One MPEG-1 Layer III frame at 32 kbit/s, 32 kHz, mono: 144 bytes, 36 ms of audio. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x18, (byte) 0xC4};
    private static final int FRAME_BYTES = 144;
    private static final int FRAME_MS = 36;
    public static final int BITRATE_KBPS = 32;
    public static final int MAX_LISTENERS = 100;
    public static final String STREAM_PATH = "/stream";
    public static final String STREAM_NAME = "Stand-in Live";
    /** How long each song of the catalog is on air in the stream. */
    private static final long SONG_ON_AIR_MS = 180000;

    /** A track of the catalog: its path and its ID3 tags. */
    public static final class Track {
        public final String path;
        public final String title;
        public final String artist;
        public final String album;
        public final String year;
        public final int frames;

        Track(String path, String title, String artist, String album, String year, int frames) {
            this.path = path;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
            this.frames = frames;
        }

        /** The playing time, in ms. */
        public int durationMs() {
            return frames * FRAME_MS;
        }
    }

    public static final Track[] TRACKS = {
        new Track("/tracks/morning-air.mp3", "Morning Air", "The Stand-ins", "Local Sessions", "2019", 250),
        new Track("/tracks/night-drive.mp3", "Night Drive", "The Stand-ins", "Local Sessions", "2019", 300),
        new Track("/tracks/evening-rain.mp3", "Evening Rain", "Loopback Trio", "Port 18753", "2021", 200),
    };

    public static final String EVENING_LIST_PATH = "/lists/evening.m3u";

    /** What /7.html answers: the status (SHOUTcast), nothing (the relay) or a web page (the web radio). */
    private enum StatusPage { SHOUTCAST, NONE, WEB_PAGE }

    private static final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
    private static ExecutorService workers;
    private static long startTime;
    private static final AtomicInteger listeners = new AtomicInteger();
    private static int peakListeners;
    /** Listeners per address: SHOUTcast counts each address once as a unique listener. */
    private static final Map<String, Integer> listenerAddresses = new HashMap<String, Integer>();

    private RadioServer() {
    }

    /** The port of the setting "radio.port", 18753 unless set. */
    public static int port() {
        return Integer.getInteger("radio.port", 18753);
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The live stream of the relay, whose server has no status page. */
    public static String relayStreamUrl() {
        return "http://127.0.0.1:" + (port() + 100) + STREAM_PATH;
    }

    /** The live stream of the web radio, whose /7.html is a web page. */
    public static String webRadioStreamUrl() {
        return "http://127.0.0.1:" + (port() + 101) + STREAM_PATH;
    }

    /**
     * Starts the servers unless they run in this process already. Where the system lets processes
     * share a port (SO_REUSEPORT, as Linux does), each build on this machine serves it and the
     * system spreads the connections over the live ones. Elsewhere, when another process serves a
     * port, that server is used, and this process takes the port over as soon as the other lets it go.
     */
    public static synchronized void start() throws IOException {
        if (workers != null) {
            return;
        }
        startTime = System.currentTimeMillis();
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RadioServer");
            thread.setDaemon(true);
            return thread;
        });
        listen(port(), StatusPage.SHOUTCAST);
        listen(port() + 100, StatusPage.NONE);
        listen(port() + 101, StatusPage.WEB_PAGE);
    }

    private static void listen(int port, StatusPage statusPage) throws IOException {
        try {
            bind(port, statusPage);
        } catch (BindException e) {
            if (!isServing(port)) {
                throw e;
            }
            workers.execute(() -> takeOverLoop(port, statusPage));
        }
    }

    private static void takeOverLoop(int port, StatusPage statusPage) {
        while (true) {
            try {
                Thread.sleep(50);
                bind(port, statusPage);
                return;
            } catch (BindException e) {
                // Still served by the other process.
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private static synchronized void bind(int port, StatusPage statusPage) throws IOException {
        if (workers == null) {
            throw new InterruptedIOException("stopped");
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        if (socket.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) {
            socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
        }
        try {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        sockets.add(socket);
        workers.execute(() -> acceptLoop(socket, statusPage));
    }

    /** Closes the ports; the take-over loops end too. */
    public static synchronized void stop() throws IOException {
        if (workers != null) {
            for (ServerSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
            workers.shutdownNow();
            workers = null;
        }
    }

    private static boolean isServing(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + TRACKS[0].path).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            boolean ok = connection.getResponseCode() == 200;
            connection.disconnect();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every address this server plays, with its playing time in ms; -1 for the live stream.
     */
    public static Map<String, Integer> durations() {
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        result.put(url(STREAM_PATH), -1);
        result.put(relayStreamUrl(), -1);
        result.put(webRadioStreamUrl(), -1);
        for (Track track : TRACKS) {
            result.put(url(track.path), track.durationMs());
        }
        return result;
    }

    /** The song on air: the catalog in turn, each for three minutes since the server started. */
    public static String songTitle() {
        long onAir = (System.currentTimeMillis() - startTime) / SONG_ON_AIR_MS;
        return TRACKS[(int) (onAir % TRACKS.length)].title;
    }

    /** The body of /7.html. */
    public static synchronized String statusPage() {
        return "<html><body>" + listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners() + "," + BITRATE_KBPS + "," + songTitle() + "</body></html>";
    }

    private static synchronized int uniqueListeners() {
        return listenerAddresses.size();
    }

    /** The bytes of a catalog track: its ID3v2.3 tag, then silent frames. */
    public static byte[] trackBytes(Track track) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        writeTextFrame(frames, "TIT2", track.title);
        writeTextFrame(frames, "TPE1", track.artist);
        writeTextFrame(frames, "TALB", track.album);
        writeTextFrame(frames, "TYER", track.year);
        int size = frames.size();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        // The tag size is "syncsafe": 7 bits per byte.
        out.write((size >> 21) & 0x7F);
        out.write((size >> 14) & 0x7F);
        out.write((size >> 7) & 0x7F);
        out.write(size & 0x7F);
        out.write(frames.toByteArray(), 0, size);
        byte[] frame = silentFrame();
        for (int i = 0; i < track.frames; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static void writeTextFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(size >>> 24);
        out.write((size >> 16) & 0xFF);
        out.write((size >> 8) & 0xFF);
        out.write(size & 0xFF);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(value, 0, value.length);
    }

    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_BYTES];
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        return frame;
    }

    private static String eveningList() {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i < TRACKS.length; i++) {
            list.append("#EXTINF:").append(TRACKS[i].durationMs() / 1000).append(',').append(TRACKS[i].title).append('\n');
            list.append(TRACKS[i].path).append('\n');
        }
        return list.toString();
    }

    private static void acceptLoop(ServerSocket socket, StatusPage statusPage) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client, statusPage));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                return;
            }
        }
    }

    private static void serve(Socket client, StatusPage statusPage) {
        try (Socket connection = client) {
            connection.setSoTimeout(10000);
            String path = readRequestPath(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            if (path == null) {
                return;
            }
            if (path.equals("/7.html") && statusPage != StatusPage.NONE) {
                String page = statusPage == StatusPage.SHOUTCAST ? statusPage() : "<html><body>It works!</body></html>";
                respond(out, "text/html", page.getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals(STREAM_PATH)) {
                stream(connection, out);
            } else if (path.equals(EVENING_LIST_PATH)) {
                respond(out, "audio/x-mpegurl", eveningList().getBytes(StandardCharsets.UTF_8));
            } else {
                for (Track track : TRACKS) {
                    if (track.path.equals(path)) {
                        respond(out, "audio/mpeg", trackBytes(track));
                        return;
                    }
                }
                out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\nContent-Length: 9\r\n\r\nNot Found")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** The path of a GET request, without its query; the headers are read and dropped. */
    private static String readRequestPath(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return null;
        }
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            // Headers are not used.
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }
        String path = parts[1];
        int query = path.indexOf('?');
        return query >= 0 ? path.substring(0, query) : path;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static void respond(OutputStream out, String contentType, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Silent frames in real time until the listener hangs up. */
    private static void stream(Socket connection, OutputStream out) throws IOException {
        String address = connection.getInetAddress().getHostAddress();
        synchronized (RadioServer.class) {
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + STREAM_NAME + "\r\nicy-br: "
                    + BITRATE_KBPS + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] frame = silentFrame();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (RadioServer.class) {
                listeners.decrementAndGet();
                listenerAddresses.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }
}
