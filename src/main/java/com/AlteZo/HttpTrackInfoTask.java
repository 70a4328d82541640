package com.AlteZo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the ID3 tags of an audio file over HTTP and hands them to the listener (null without tags
 * or on a network error). The ID3v2 tag comes from the start of the file; the ID3v1 tag from its
 * last 128 bytes, asked for with a Range request (a server that ignores Range sends the whole file).
 */
final class HttpTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    HttpTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = open(urls[0]);
            TrackInfo info;
            try {
                info = readTags(connection.getInputStream(), -1);
            } finally {
                connection.disconnect();
            }
            if (info == null && !isCancelled()) {
                connection = open(urls[0]);
                connection.setRequestProperty("Range", "bytes=-128");
                try {
                    InputStream in = connection.getInputStream();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        byte[] tag = new byte[128];
                        info = readFully(in, tag) == 128 ? readId3v1(tag) : null;
                    } else {
                        info = readTags(in, connection.getContentLengthLong());
                    }
                } finally {
                    connection.disconnect();
                }
            }
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
