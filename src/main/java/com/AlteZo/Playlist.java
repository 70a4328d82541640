package com.AlteZo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a station with a cursor (the current index) and the play modes. A playlist is
 * built by a PlaylistExpander, either from the station's track arrays or, by its playlist
 * manager, with "playlist" entries (M3U lists on a server) expanded into their tracks. The
 * manager saves it and loads it back with a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * The track type of an entry that the manager expands into the tracks of an M3U list.
     */
    static final String PLAYLIST_TYPE = "playlist";

    private static Random random;

    /** Identity: the key given to the expander, e.g. "Radio181753/radio_playlist_16". */
    public String id;
    /** The key's last part. */
    public String name;
    /** The key's first part: the assets folder of the asset tracks. */
    public String folder;
    /** The activity that shows this playlist. */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Metadata carried from one build of the playlist to the next. */
    public String ptr;
    public String alt;
    public String format;
    public String weightString;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Makes the shared random source of the shuffle mode.
     */
    public static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track of the arrays is a "playlist" entry, which only the playlist manager can
     * expand (it reads the list from the server). Such a playlist is loaded or expanded by the
     * manager; any other is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (PLAYLIST_TYPE.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index selects no track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The same playlist: the same id, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, which shares this playlist's cursor.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor one track back; before the first track it goes to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * Moves the cursor to the next track and returns false when playback should end instead.
     * When a track ends (AUTOMATIC), repeating one track stays on it, and without repeat the last
     * track is the end. The user (MANUAL) always moves on, past the last track to the first. In
     * shuffle mode the next track is any other one.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            init();
            if (isValidIndex(currentIndex)) {
                int next = random.nextInt(items.size() - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            } else {
                currentIndex = random.nextInt(items.size());
            }
            return true;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Builds a playlist under a key from the station's track arrays. Made by the activity (with a
     * Context, from the resource ids) or by the playlist manager (with the id and name of the
     * playlist it expands, from the arrays themselves). The manager's expansion reads the M3U
     * lists named by "playlist" entries; it can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String key;
        public String name;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ptr;
        public String alt;
        public String format;
        public String weightString;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four resource arrays.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file; a "playlist" entry adds the tracks of the M3U list it names. A
         * list that cannot be read fails the whole expansion (build then returns null).
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i] : "";
                if (PLAYLIST_TYPE.equalsIgnoreCase(type)) {
                    try {
                        readM3u(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (state != PlaylistLoader.LoaderState.CANCELLED) {
                            state = PlaylistLoader.LoaderState.ERROR;
                        }
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.fromName(type)));
                }
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
            }
            state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /**
         * "#EXTINF:seconds,title" names the next entry; -1 seconds marks a live stream. Relative
         * entries are resolved against the list's address.
         */
        private void readM3u(String address, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (state == PlaylistLoader.LoaderState.CANCELLED) {
                        throw new InterruptedIOException("cancelled");
                    }
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = line.substring(8, comma >= 0 ? comma : line.length()).trim();
                        live = seconds.startsWith("-");
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(url, line).toString();
                        items.add(new AudioItem(uri, title != null ? title : line, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.ERROR) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = key;
            int slash = key != null ? key.lastIndexOf('/') : -1;
            playlist.folder = slash >= 0 ? key.substring(0, slash) : "";
            playlist.name = name != null ? name : (key != null ? key.substring(slash + 1) : null);
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ptr = ptr;
            playlist.alt = alt;
            playlist.format = format;
            playlist.weightString = weightString;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private storage. The
     * file records when it was written (timestamp, in ms), so the manager can tell a stale one.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a playlist ends in the
         * error state.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(filename);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.ERROR;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.ptr = json.optString("ptr", null);
                loaded.alt = json.optString("alt", null);
                loaded.format = json.optString("format", null);
                loaded.weightString = json.optString("weightString", null);
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.ERROR;
                return null;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancelled save writes
         * nothing and throws.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("ptr", playlist.ptr);
                out.put("alt", playlist.alt);
                out.put("format", playlist.format);
                out.put("weightString", playlist.weightString);
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                text = out.toString();
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
            if (state == LoaderState.CANCELLED) {
                throw new InterruptedIOException("cancelled");
            }
            FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                file.write(text.getBytes("UTF-8"));
            } finally {
                file.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }
    }
}
