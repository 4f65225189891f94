/*
 * Holds a station's ordered tracks with a current index and moves through them under shuffle and
 * repeat rules. PlaylistExpander fills its inherited item list from parallel resource arrays,
 * downloading each remote M3U list it meets and splicing in its entries; build then copies the
 * result into a plain Playlist. PlaylistLoader saves a playlist as JSON under a timestamp and
 * reads it back, both through reflection over Playlist's declared fields, so every non-static
 * String, int, long or enum field is persisted with no further code.
 */
package com.mivorio.dev516441.app520548;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and the id of the station that
 * owns it (its class name). Built from a station's four resource arrays by a {@link PlaylistExpander}, which
 * also splices in the entries of remote playlists, and saved as a JSON file by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    public String id, title, folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. As an int field it is saved and restored by the JSON reflection,
     * with no range check on load.
     */
    int currentIndex = -1;
    public int position;

    // Descriptions and settings of the playlist that the managers carry over when they expand it
    public String description, annotation, subtitle, author, artist, creator, album, genre, year, category, copyright,
            imageUrl, artwork, artworkUrl, image, coverUrl, link, info, websiteUrl, url, baseUrl, streamUrl, location,
            rootPath, path, prefix, extension, group, type, version, sourceType, sortOrder, extra,
            tracks, trackOrder, trackStates, trackExtras, shuffleOrder;
    /**
     * connectTimeout and soTimeout are milliseconds for remote list downloads; zero or less falls
     * back to 30 s and 60 s.
     */
    public int flags, fileIds, titleIds, descriptionIds, typeIds, connectTimeout, soTimeout, playlistLoaderTimeout;
    public long lastModified, maxAgeMillisecs;

    /**
     * The reflection only stores strings, numbers and enums, so this list is written to JSON
     * separately.
     */
    List<AudioItem> items = new ArrayList<>();

    Playlist() {
    }

    Playlist(Playlist other) {
        try {
            // Copies every non-static field declared on Playlist, so new fields come along
            // automatically; a final instance field would make field.set throw, surfacing as
            // IllegalStateException. A subclass's own fields, such as the expander's flags, are
            // left out.
            for (Field field : Playlist.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Without this the copy would share the source's list, and further expansion of the source
        // would change it.
        items = new ArrayList<>(other.items);
    }

    /**
     * Whether a station's playlist holds remote playlists that have to be expanded by its manager
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array; the first expandable type with a non-empty file
        // entry answers true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the stations before they compare their playlist with the service's; nothing to prepare here
     */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside items clears the selection instead of storing it; for example, 5 on a
        // three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching a caller's -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Exact string comparison; the first position wins when a URI repeats, and -1 means none.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same station's, whatever its tracks
     */
    public boolean matches(Playlist other) {
        // Only ids are compared, so two playlists of the same station match even with different
        // tracks; a null id never matches.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the track after the current one, by the shuffle and repeat modes; -1 when a finished
     * track was the last one and nothing repeats
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Picks among size-1 slots and shifts picks at or after the current index up by one,
            // so the current track is not chosen again: with four tracks and current 2, picks 0,
            // 1, 2 become 0, 1, 3. A one-track list goes on to the sequential rules.
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // At the end of the list, a completed track with repeat off stops (-1), while a manual
            // skip or a repeat mode wraps to 0. With three tracks and current 2, COMPLETED with
            // OFF gives -1 and MANUAL gives 0.
            currentIndex = reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    public void previous() {
        if (!items.isEmpty()) {
            // Steps back without regard to shuffle; from the first track or from no current track
            // it wraps to the last one.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : Playlist.class.getDeclaredFields()) {
                // Static fields read as null and fall through both checks, as do null strings and
                // the item list, so only set strings, boxed numbers and enum names are written
                // under their field names.
                Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(playlist);
                if (value instanceof String || value instanceof Number) {
                    json.put(field.getName(), value);
                } else if (value instanceof Enum) {
                    json.put(field.getName(), ((Enum<?>) value).name());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("type", item.type.name());
            // putOpt leaves out null tags, which fromJson reads back as null through optString
            // with a null default.
            entry.putOpt("artist", item.artist);
            entry.putOpt("album", item.album);
            entry.putOpt("year", item.year);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        try {
            for (Field field : Playlist.class.getDeclaredFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(playlist, json.getString(name));
                } else if (type == int.class) {
                    field.setInt(playlist, json.getInt(name));
                } else if (type == long.class) {
                    field.setLong(playlist, json.getLong(name));
                } else if (type.isEnum()) {
                    // Enums are stored by name; an unknown name makes Enum.valueOf throw
                    // IllegalArgumentException, which is not caught here.
                    field.set(playlist, Enum.valueOf((Class<Enum>) type, json.getString(name)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The items array is required, and getJSONArray throws JSONException when it is absent;
        // title and description fall back to empty strings.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            playlist.items.add(new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"),
                    TrackType.valueOf(entry.getString("type")), entry.optString("artist", null),
                    entry.optString("album", null), entry.optString("year", null)));
        }
        return playlist;
    }

    /**
     * Builds a playlist: on a station from its resource arrays, in a playlist manager from the same arrays with
     * each remote playlist (an M3U list) downloaded and its entries spliced in. Cancellable from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Volatile, so a cancel on one thread is seen by the loops in expand and fetchEntries on
         * another, and the progress flags can be read from other threads.
         */
        private volatile boolean running, finished, cancelled, failed;

        /**
         * The context is not used; id and title stay null, so playlists built from this expander
         * never match another.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // files drives the loop: types must be at least as long, and titles and
                // descriptions must cover every non-expandable entry. A cancel stops before the
                // next entry and keeps what was added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.parse(types[i]);
                    if (type.isExpandable()) {
                        // A remote list contributes its entries, in order, in place of the single
                        // list entry; if the download fails, whatever was read is still added and
                        // failed is set.
                        items.addAll(fetchEntries(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // Sits in a finally, so an exception from parsing or array access still leaves the
                // expander marked finished and not running.
                running = false;
                finished = true;
            }
            return this;
        }

        /**
         * The playlist, or null when a remote playlist could not be read
         */
        public Playlist build() {
            // A cancelled expansion still builds, holding the entries added before the cancel;
            // only a failed download gives null.
            return failed ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        // An M3U list: "#EXTINF:<seconds>,<title>" before each entry, -1 seconds for a live stream
        private List<AudioItem> fetchEntries(String listUrl) {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(listUrl).openConnection();
                connection.setConnectTimeout(connectTimeout > 0 ? connectTimeout : 30000);
                connection.setReadTimeout(soTimeout > 0 ? soTimeout : 60000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String entryTitle = null;
                boolean live = false;
                // The cancel flag is checked on each line, so a long list stops mid-download.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Morning Show" gives duration text -1, so the next
                        // URL line becomes a STREAM item titled Morning Show, while
                        // "#EXTINF:215,Song" gives a FILE item titled Song. Without a comma there
                        // is no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A URL line with no #EXTINF before it is titled with itself and treated
                        // as a file; the pending title and live flag reset after each entry so
                        // they never carry over.
                        entries.add(new AudioItem(line, entryTitle != null ? entryTitle : line, "",
                                live ? TrackType.STREAM : TrackType.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Marks the whole expansion failed so build returns null; entries read before the
                // error are still returned.
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. The state can be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED; finish never overwrites CANCELLED, so a
         * cancel during load or save sticks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * Null with the no-argument constructor, which then suits load only, because save
         * serialises this playlist.
         */
        private final Playlist playlist;
        /**
         * The playlist object from the last successful load, kept until createPlaylist turns it
         * into a Playlist.
         */
        private JSONObject content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header (when it was saved)
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves content null.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // The file holds an object with a millisecond timestamp and the playlist's JSON
                // under "playlist"; a missing key or bad JSON ends in FAILED and an IOException.
                JSONObject json = new JSONObject(readAll(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                content = json.getJSONObject("playlist");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            // Requires a successful load first; the context is not used.
            if (content == null) {
                throw new IOException("No playlist has been loaded");
            }
            try {
                return fromJson(content);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                File file = context.getFileStreamPath(filename);
                // Writing to a temporary file and renaming it over the target leaves any earlier
                // file intact if the write fails part-way.
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A failed rename is reported as an IOException and leaves the state FAILED unless
                // it was cancelled.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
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

        private void finish(LoaderState newState) {
            // Keeps a concurrent cancel from being overwritten by the result of work that was
            // already running.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Reads to the end of the stream and closes it in every case, even when reading
                // throws.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
