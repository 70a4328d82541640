package com.AlteZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream's SHOUTcast server from its status page /7.html, whose body
 * holds seven comma-separated values: current listeners, stream status (1 up, 0 down), peak
 * listeners, max listeners, unique listeners, bitrate and the song title (which may hold commas).
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastStatus> {

    /**
     * Both methods run on the UI thread. onLoaded comes once per task that is not cancelled, with
     * ShoutcastStatus.empty() when there is no status; onError comes before it on a failure.
     */
    interface LoadCallback {
        void onLoaded(ShoutcastStatus status);

        /**
         * html is the stream URL whose status page failed. code -1: the URL has no status page
         * (not an http URL, or an answer other than 200); -3: the page is not a status page;
         * -2: a network error, worth another try.
         */
        void onError(String html, int code);
    }

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    StreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        url = urls[0];
        ShoutcastStatus status = null;
        try {
            URL stream = new URL(url);
            if (!stream.getProtocol().startsWith("http")) {
                throw new MalformedURLException(url);
            }
            HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                } else {
                    status = parse(readPage(connection.getInputStream()));
                    errorCode = status == null ? -3 : 0;
                }
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -2;
        }
        return status != null ? status : ShoutcastStatus.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(status);
    }

    /**
     * At most 8 KB: a server that answers with its stream instead of a page still ends the read.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while (page.size() < 8192 && (count = in.read(buffer)) > 0) {
            page.write(buffer, 0, count);
        }
        in.close();
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * "<html><body>12,1,40,500,9,128,Artist - Song</body></html>": the tags are dropped and the
     * text split into at most 7 fields. Null unless there are 7 and the first 6 are numbers.
     */
    private static ShoutcastStatus parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.streamStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
