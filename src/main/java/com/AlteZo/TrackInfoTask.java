package com.AlteZo;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base of the track info tasks (stream status and ID3 tags), the type of the field that holds the
 * running one. The result goes to the task's listener in onPostExecute; a cancelled task reports
 * nothing. The tag tasks share the ID3 reading below.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * A GET request with timeouts of 10 s. SHOUTcast v1 servers serve their status page only to
     * browser agents, hence the "Mozilla" User-Agent.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
        return connection;
    }

    /**
     * Tags of the file that in reads from its first byte: the ID3v2 tag at its start, else the
     * ID3v1 tag in its last 128 bytes when length is known (not negative). Null when neither gives
     * a title, artist, album or year.
     */
    static TrackInfo readTags(InputStream in, long length) throws IOException {
        byte[] header = new byte[10];
        long read = readFully(in, header);
        TrackInfo info = null;
        if (read == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[synchsafe(header, 6)];
            read += readFully(in, tag);
            info = readId3v2(header, tag);
        }
        if (info == null && length - 128 >= read) {
            long skip = length - 128 - read;
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    return null;
                }
                skip -= skipped;
            }
            byte[] tag = new byte[128];
            if (readFully(in, tag) == 128) {
                info = readId3v1(tag);
            }
        }
        return info;
    }

    /**
     * ID3v1: "TAG", then title, artist and album of 30 bytes each and the year in 4.
     */
    static TrackInfo readId3v1(byte[] tag) {
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.title = text(tag, 3, 33, StandardCharsets.ISO_8859_1);
        info.artist = text(tag, 33, 63, StandardCharsets.ISO_8859_1);
        info.album = text(tag, 63, 93, StandardCharsets.ISO_8859_1);
        info.year = text(tag, 93, 97, StandardCharsets.ISO_8859_1);
        return found(info);
    }

    /**
     * ID3v2.3 and 2.4 text frames: TIT2 title, TPE1 artist (else TPE2), TALB album, TYER or TDRC
     * year (its first 4 characters). Compressed and encrypted frames are skipped; other versions
     * give null.
     */
    private static TrackInfo readId3v2(byte[] header, byte[] tag) {
        int version = header[3];
        int flags = header[5] & 0xFF;
        if (version != 3 && version != 4) {
            return null;
        }
        if (version == 3 && (flags & 0x80) != 0) {
            tag = unsynchronise(tag, 0, tag.length);
        }
        int pos = 0;
        if ((flags & 0x40) != 0 && tag.length >= 4) {
            // Extended header: its size excludes those 4 bytes in 2.3 and includes them in 2.4.
            pos = version == 3 ? 4 + int32(tag, 0) : synchsafe(tag, 0);
        }
        TrackInfo info = new TrackInfo();
        String albumArtist = null;
        while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version == 3 ? int32(tag, pos + 4) : synchsafe(tag, pos + 4);
            int frameFlags = tag[pos + 9] & 0xFF;
            int start = pos + 10;
            int end = start + size;
            if (size < 0 || end > tag.length) {
                break;
            }
            pos = end;
            if ((frameFlags & (version == 3 ? 0xC0 : 0x0C)) != 0) {
                continue;
            }
            byte[] data = tag;
            if (version == 3) {
                start += (frameFlags & 0x20) != 0 ? 1 : 0;
            } else {
                // 2.4: grouping byte, data length indicator, then the frame's own unsynchronisation.
                start += ((frameFlags & 0x40) != 0 ? 1 : 0) + ((frameFlags & 0x01) != 0 ? 4 : 0);
                if ((frameFlags & 0x02) != 0 || (flags & 0x80) != 0) {
                    data = unsynchronise(tag, Math.min(start, end), end);
                    start = 0;
                    end = data.length;
                }
            }
            if (start >= end) {
                continue;
            }
            String value = text(data, start + 1, end, encoding(data[start]));
            if ("TIT2".equals(id)) {
                info.title = value;
            } else if ("TPE1".equals(id)) {
                info.artist = value;
            } else if ("TPE2".equals(id)) {
                albumArtist = value;
            } else if ("TALB".equals(id)) {
                info.album = value;
            } else if (("TYER".equals(id) || "TDRC".equals(id)) && value != null) {
                info.year = value.length() > 4 ? value.substring(0, 4) : value;
            }
        }
        if (info.artist == null) {
            info.artist = albumArtist;
        }
        return found(info);
    }

    private static TrackInfo found(TrackInfo info) {
        return info.title != null || info.artist != null || info.album != null || info.year != null ? info : null;
    }

    private static Charset encoding(byte code) {
        switch (code) {
            case 1:
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    /**
     * The text up to its first NUL, trimmed; null when that is empty.
     */
    private static String text(byte[] bytes, int start, int end, Charset charset) {
        String text = new String(bytes, start, end - start, charset);
        int nul = text.indexOf('\0');
        text = (nul >= 0 ? text.substring(0, nul) : text).trim();
        return text.length() > 0 ? text : null;
    }

    /**
     * Undoes unsynchronisation: each 0xFF 0x00 becomes 0xFF.
     */
    private static byte[] unsynchronise(byte[] bytes, int start, int end) {
        byte[] out = new byte[end - start];
        int n = 0;
        for (int i = start; i < end; i++) {
            out[n++] = bytes[i];
            if (bytes[i] == (byte) 0xFF && i + 1 < end && bytes[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static int synchsafe(byte[] b, int at) {
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /**
     * Fills buffer as far as the stream goes; returns the number of bytes read.
     */
    static int readFully(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int count = in.read(buffer, n, buffer.length - n);
            if (count < 0) {
                break;
            }
            n += count;
        }
        return n;
    }
}
