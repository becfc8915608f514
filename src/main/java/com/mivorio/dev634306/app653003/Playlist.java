/*
 * Holds one audio screen's track list and walks it. next and previous move currentIndex through a
 * play order, which is the list order in SEQUENTIAL mode and the shuffled order list in SHUFFLE
 * mode, and they follow the repeat mode. Builder makes a list directly from the screen's resource
 * arrays. PlaylistExpander makes one after fetching remote .m3u or .pls entries over HTTP, and
 * PlaylistFileStore saves and restores a list as JSON. The store and the expander share one state
 * machine: begin moves to RUNNING unless cancelled, and end never overwrites CANCELLED, so a
 * cancel takes precedence.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The tracks of one audio screen, in list order, with the play order used in SHUFFLE mode and the
 * current track. Built from the screen's four track arrays, whose type tokens are "asset",
 * "stream", "remote" and "playlist" (a remote .m3u or .pls list that PlaylistExpander fetches).
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    static final String TYPE_PLAYLIST = "playlist";

    public String id, title, folder, logo, status, ownerClassName;
    public int version;
    public long loadedTime;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * A permutation of item indexes that gives the play order. It is read only in SHUFFLE mode,
     * starts as 0,1,2,... and is shuffled on first use.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track; next then starts at the first track in play order.
     */
    private int currentIndex = -1;
    private boolean shuffled;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The id is "<asset folder>/<file name prefix>".
        this.folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
        // The identity order, so a list switched to SHUFFLE before shuffle runs still holds every
        // index exactly once.
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    /** True when an entry of the arrays is a remote playlist that has to be fetched first. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is scanned. Any entry whose trimmed type is "playlist", in any
        // letter case, means the list must be expanded.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim())) return true;
        }
        return false;
    }

    /** matches keeps no state between calls, so there is nothing to reset before comparing. */
    public static void validate() {
    }

    static AudioItem.TrackType toTrackType(String token) {
        // " stream " becomes STREAM; a token that names no TrackType throws
        // IllegalArgumentException.
        return AudioItem.TrackType.valueOf(token.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** In SHUFFLE mode the chosen track starts the play order, so every other track follows it once. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        // order() is evaluated first, so an unshuffled list is shuffled before the move. With
        // order 2,0,1 and index 1 the result is 1,2,0: the chosen track comes first and the rest
        // keep their shuffled sequence.
        if (shuffleMode == ShuffleMode.SHUFFLE && isValidIndex(index)) order().add(0, order.remove(order.indexOf(index)));
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the cache knows a track by: its uri. */
    public String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Matches by AudioItem.isSameItem, so the first equivalent entry wins when there are
        // duplicates.
        for (int i = 0; i < items.size(); i++) if (items.get(i).isSameItem(item)) return i;
        return -1;
    }

    public int indexOf(String uri) {
        // TextUtils.equals lets a null uri match an entry whose uri is null.
        for (int i = 0; i < items.size(); i++) if (TextUtils.equals(items.get(i).uri, uri)) return i;
        return -1;
    }

    /** The same playlist: the same screen's list, whatever its contents now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same list object; a reloaded copy of it is only isSamePlaylist. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && uris().equals(other.uris());
    }

    private List<String> uris() {
        List<String> result = new ArrayList<>();
        // Built in play order, so in SHUFFLE mode two lists with the same tracks but different
        // shuffles do not compare equal.
        for (int i = 0; i < items.size(); i++) result.add(items.get(at(i)).uri);
        return result;
    }

    /** A new random play order for SHUFFLE mode. */
    public void shuffle() {
        Collections.shuffle(order);
        shuffled = true;
    }

    /** The play order; a list first played in SHUFFLE mode gets its random order then. */
    private List<Integer> order() {
        if (!shuffled) shuffle();
        return order;
    }

    private int at(int position) {
        // Maps a position in the play order to an item index; positionOf does the reverse.
        return shuffleMode == ShuffleMode.SHUFFLE ? order().get(position) : position;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order().indexOf(index) : index;
    }

    /**
     * Moves to the following track in play order. A track that ended is repeated in ONE_TRACK mode;
     * ALL_TRACKS wraps round; otherwise the end of the list gives null.
     */
    public AudioItem next(AdvanceReason reason) {
        // Only an automatic advance repeats the track; a MANUAL skip in ONE_TRACK mode moves on as
        // it would with OFF.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // With no current track the position is 0. In SHUFFLE with order 2,0,1 and current track
        // 0, positionOf gives 1, so the position is 2 and the next track is index 1.
        int position = (isValidIndex(currentIndex) ? positionOf(currentIndex) : -1) + 1;
        if (position >= items.size()) {
            // Reached at the end only in OFF mode or on a manual skip; null is returned and
            // currentIndex is left unchanged. An empty list gives null in every mode.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return null;
            position = 0;
        }
        currentIndex = at(position);
        return getCurrentItem();
    }

    public AudioItem previous() {
        // With no current track the position comes out as -1, so previous gives null unless
        // ALL_TRACKS wraps to the last track. With 3 tracks and ALL_TRACKS, position 0 goes back
        // to position 2.
        int position = (isValidIndex(currentIndex) ? positionOf(currentIndex) : 0) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return null;
            position = items.size() - 1;
        }
        currentIndex = at(position);
        return getCurrentItem();
    }

    public static class Builder {
        public String filenamePrefix, ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            title = AppUtils.getAppName(context, 0);
        }

        /**
         * Entry i of each array describes one track. The other three arrays need at least as many
         * entries as the files array, or indexing throws. Types go through toTrackType.
         */
        public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] uris = res.getStringArray(files), trackTitles = res.getStringArray(titles),
                    trackDescriptions = res.getStringArray(descriptions), trackTypes = res.getStringArray(types);
            for (int i = 0; i < uris.length; i++) items.add(new AudioItem(trackTitles[i], trackDescriptions[i], uris[i], toTrackType(trackTypes[i])));
            return this;
        }

        public Playlist build() {
            // filenamePrefix becomes the id, from which the constructor derives folder.
            Playlist playlist = new Playlist(filenamePrefix, title, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /** Saves and loads a playlist as a JSON file in the app's files folder, with the time it was saved. */
    public static class PlaylistFileStore {
        public enum StoreState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that the state written by PlaylistExpander.cancel, which takes no lock, is
         * seen by the running loops.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        private boolean begin() {
            synchronized (this) {
                // A cancelled store never starts, and the caller returns at once.
                if (state == StoreState.CANCELLED) return false;
                state = StoreState.RUNNING;
                return true;
            }
        }

        private void end(StoreState result) {
            synchronized (this) {
                // A cancel that arrives during the work stays as the final state.
                if (state != StoreState.CANCELLED) state = result;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) return;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8))) {
                // Reading stops early once the store is cancelled, and the next check then throws
                // away the partial text.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) text.append(line).append('\n');
            } catch (IOException e) {
                // A missing file also ends up here: it is marked FAILED and rethrown as
                // FileNotFoundException.
                end(StoreState.FAILED);
                throw e;
            }
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing required key (timestamp, tracks, id, source, shuffleMode, repeatMode,
                // or a track's type) or an unknown enum name marks the store FAILED without
                // throwing, and playlist keeps its earlier value.
                timestamp = json.getLong("timestamp");
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // optString with a null fallback returns null for an absent key. This matches
                    // save, because org.json's put removes a key when its value is null.
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.optString("uri", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                // The play order is not stored, so a restored list starts in list order and is
                // reshuffled on first use in SHUFFLE mode. folder defaults to the one derived from
                // id.
                Playlist p = new Playlist(json.getString("id"), json.optString("title", null), items);
                p.folder = json.optString("folder", p.folder);
                p.logo = json.optString("logo", null);
                p.status = json.optString("status", null);
                p.version = json.optInt("version");
                p.ownerClassName = json.optString("ownerClassName", null);
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.optInt("currentIndex", -1);
                playlist = p;
                end(StoreState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                end(StoreState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) return;
            try {
                JSONObject json = new JSONObject();
                // The save time is written to the file and also kept in timestamp; load reads it
                // back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("logo", playlist.logo).put("status", playlist.status)
                        .put("version", playlist.version).put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                json.put("tracks", tracks);
                // A cancel before writing leaves any existing file untouched and the state at
                // CANCELLED.
                if (isCancelled()) return;
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                end(StoreState.DONE);
            } catch (JSONException e) {
                end(StoreState.FAILED);
                // JSON errors are rethrown as IOException, so callers deal with a single exception
                // type.
                throw new IOException(e);
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load, marked with the time it was loaded. */
        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds, unless the store was constructed with a playlist;
            // loadedTime is set again on every call.
            if (playlist != null) playlist.loadedTime = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four track arrays, fetching each "playlist" entry (an .m3u or .pls
     * list on a server) over HTTP and putting its entries in its place as live streams.
     */
    public static class PlaylistExpander {
        public String logo, originalPlaylistStatus;
        public int originalPlaylistVersion;
        public long originalPlaylistLoadedTime;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Used only for its state machine: begin, end and cancel drive isPending, isRunning and
         * build.
         */
        private final PlaylistFileStore progress = new PlaylistFileStore();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return progress.isPending();
        }

        public boolean isRunning() {
            return progress.isRunning();
        }

        public boolean isCancelled() {
            return progress.isCancelled();
        }

        public void cancel() {
            // Checked between entries and between fetched lines. A cancel that arrives mid-run
            // makes build return null, because end keeps CANCELLED.
            progress.state = PlaylistFileStore.StoreState.CANCELLED;
        }

        public PlaylistExpander expand(String[] locations, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!progress.begin()) return this;
            try {
                // Entries keep their array order; each playlist entry is replaced in place by all
                // the streams it lists.
                for (int i = 0; i < locations.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equalsIgnoreCase(trackTypes[i].trim())) {
                        fetch(locations[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], locations[i], toTrackType(trackTypes[i])));
                    }
                }
                progress.end(PlaylistFileStore.StoreState.DONE);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                progress.end(PlaylistFileStore.StoreState.FAILED);
            }
            return this;
        }

        private void fetch(String location, String title, String description) throws IOException {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // Lines are trimmed here, so the checks below see no leading or trailing
                    // blanks.
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); ) lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }
            // .pls: "[playlist]" then "FileN=" and "TitleN=" keys; .m3u: one URL a line, "#EXTINF:<secs>,<title>" before it.
            boolean pls = lines.toString().toLowerCase(Locale.US).contains("[playlist]");
            // The format is detected over all lines joined together, so "[playlist]" anywhere
            // selects .pls parsing. A TreeMap keeps .pls entries in numeric order: File2=b,
            // File1=a, Title1=A gives a titled A first, then b.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            String pendingTitle = null;
            for (String line : lines) {
                String lower = line.toLowerCase(Locale.US);
                if (pls && lower.matches("(file|title)\\d+=.*")) {
                    boolean file = lower.startsWith("file");
                    // The digits are cut from the original line at the positions matched in its
                    // lower-cased copy. A number too large for an int throws NumberFormatException
                    // and fails the expansion.
                    int n = Integer.parseInt(line.substring(file ? 4 : 5, line.indexOf('=')));
                    if (!entries.containsKey(n)) entries.put(n, new String[2]);
                    entries.get(n)[file ? 0 : 1] = line.substring(line.indexOf('=') + 1);
                } else if (lower.startsWith("#extinf:")) {
                    // "#EXTINF:-1,Morning Show" leaves "Morning Show" as the title for the next
                    // URL line; without a comma, the next entry gets no title.
                    pendingTitle = line.contains(",") ? line.substring(line.indexOf(',') + 1) : null;
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    // In .m3u mode the key is the running count 0,1,2,..., which keeps line order.
                    entries.put(entries.size(), new String[]{line, pendingTitle});
                    pendingTitle = null;
                }
            }
            for (String[] entry : entries.values()) {
                // A .pls Title with no matching File is skipped.
                if (entry[0] == null) continue;
                String entryTitle = TextUtils.isEmpty(entry[1]) ? title : entry[1];
                // Each entry is resolved against the list's own address, so a relative path works,
                // and it becomes a STREAM. An untitled entry falls back to the array's title, and
                // every entry uses the array's description.
                items.add(new AudioItem(entryTitle, description, new URL(url, entry[0]).toString(), AudioItem.TrackType.STREAM));
            }
        }

        /** The expanded playlist, or null when a fetch failed or the expansion was cancelled. */
        public Playlist build() {
            // Also null before expand has run, since the state is still PENDING.
            if (progress.state != PlaylistFileStore.StoreState.DONE) return null;
            Playlist playlist = new Playlist(id, title, items);
            playlist.logo = logo;
            playlist.version = originalPlaylistVersion;
            playlist.status = originalPlaylistStatus;
            playlist.loadedTime = originalPlaylistLoadedTime;
            return playlist;
        }
    }
}
