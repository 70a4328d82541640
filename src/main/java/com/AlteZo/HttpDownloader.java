package com.AlteZo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a URL to a file over HttpURLConnection, for FileDownloader.
 */
final class HttpDownloader {

    /**
     * Told the size first, then the running byte count every getChunkSize() bytes and at the end.
     * onProgress returns true to stop the download.
     */
    interface DownloadListener {
        int getChunkSize();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a connection to spec and reads the response status. Throws an IOException when the
     * connection fails or the server answers with an HTTP error (400 and up).
     */
    static HttpURLConnection openConnection(String spec, String acceptHeader,
            Map<String, String> requestProperties, int connectTimeout, int readTimeout)
            throws IOException
    {
        URLConnection urlConnection = new URL(spec).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + spec);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (requestProperties != null) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage()
                        + ": " + spec);
            }
        }
        catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        return connection;
    }

    /**
     * Whether the response's media type (without parameters) is one of mimeTypes, ignoring case.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (mimeType != null && contentType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to toFile. When the listener asks to stop, or reading or writing
     * fails, the partial file is deleted; a stop returns normally, a failure throws.
     */
    static void download(HttpURLConnection connection, File toFile, DownloadListener listener)
            throws IOException
    {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            long totalBytes = connection.getContentLengthLong();
            listener.setTotalBytes(totalBytes);
            int chunkSize = listener.getChunkSize();
            in = connection.getInputStream();
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long chunkBytes = 0;
            int count;
            // Reads stop at each chunk boundary, so progress is reported at exact multiples.
            while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - chunkBytes))) != -1) {
                out.write(buffer, 0, count);
                progressBytes += count;
                chunkBytes += count;
                if (chunkBytes >= chunkSize) {
                    chunkBytes = 0;
                    if (listener.onProgress(progressBytes)) return;
                }
            }
            // A body cut short by the server is an error, not a smaller file.
            if (totalBytes >= 0 && progressBytes < totalBytes) {
                throw new IOException("Connection closed after " + progressBytes + " of "
                        + totalBytes + " bytes");
            }
            out.close();
            out = null;
            complete = true;
            if (chunkBytes > 0 || progressBytes == 0) listener.onProgress(progressBytes);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // The partial file is deleted below.
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Nothing more to read.
                }
            }
            connection.disconnect();
            if (!complete) toFile.delete();
        }
    }
}
