/*
 * Holds an in-memory track list and moves through it in list order or in a stored shuffle order,
 * under the repeat mode. Builder assembles the list from parallel resource arrays and expands .m3u
 * and .pls playlist files, read from assets or over HTTP, into their entries. PlaylistFile writes
 * a playlist to the app's files as JSON and reads it back. The Builder(Context) constructor stores
 * the application context in a static field, which builders made from an id and a type need before
 * they can read asset playlist files.
 */
package com.renremex.music.wahyudev;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks a screen lists and the service plays, with the current track, the shuffle order and
 * the shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the current track moves on: TRACK_ENDED repeats a ONE_TRACK playlist's track. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /**
     * Connect and read timeout, in milliseconds, for fetching remote playlist files.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final Random RANDOM = new Random();

    /**
     * The application's context, kept from the last Builder(Context): a builder made by a playlist
     * manager from an id and type reads its asset playlist files through it.
     */
    private static Context appContext;

    public String id;
    /** The playlist's path, such as "Audio604916/playlist_1"; its folder is the asset folder. */
    public String type;
    public String title;
    /** The folder that asset tracks' uris are relative to, or null. */
    public String assetFolder;
    public String albumArtName;
    public String customAlbumArtUrl;
    public int albumArtResourceId;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; every setter maps an out-of-range index to -1.
     */
    private int currentIndex = -1;
    /** The order shuffle() made, which next and previous follow in SHUFFLE mode; null until then. */
    private int[] order;
    /** The track that next or previous moved to, until setCurrentIndex starts it */
    private int advancedIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track. In SHUFFLE mode a track picked starts a new
     * shuffled run that it leads; the track that next or previous just moved to keeps the run.
     */
    public void setCurrentIndex(int index) {
        // A track counts as picked unless it is both the current track and the one that next or
        // previous moved to. For example, in SHUFFLE mode next() moves from 3 to 5, so
        // currentIndex and advancedIndex are both 5; then setCurrentIndex(5) keeps the order,
        // while setCurrentIndex(2) reshuffles with 2 first.
        boolean picked = isValidIndex(index) && (index != currentIndex || index != advancedIndex);
        currentIndex = isValidIndex(index) ? index : -1;
        // Cleared so that only the first setCurrentIndex after a move can continue the shuffled
        // run.
        advancedIndex = -1;
        if (picked && shuffleMode == ShuffleMode.SHUFFLE) {
            // Runs after currentIndex is set, so the new track is placed at the head of the new
            // order.
            shuffle();
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches rather than identity, and returns the first matching
            // position.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it returns -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns its index. With ONE_TRACK, a track
     * that ended is played again; past the last track ALL_TRACKS starts over, while the other
     * modes return -1 and keep the current track. Without a current track the first one is next.
     */
    public int next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        // Repeating one track applies only when the track ended; a manual next still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && isValidIndex(currentIndex)) {
            advancedIndex = currentIndex;
            return currentIndex;
        }
        int[] sequence = playOrder();
        // When there is no current track, positionOf gives -1 and the position becomes 0, the head
        // of the play order. For example, with 3 tracks in SEQUENTIAL mode and current 2, the
        // position becomes 3, which is past the end.
        int position = positionOf(sequence, currentIndex) + 1;
        if (position >= size) {
            // With the mode OFF or ONE_TRACK, -1 comes back and currentIndex stays as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = sequence[position];
        advancedIndex = currentIndex;
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index. Before the first track
     * ALL_TRACKS goes on from the last one, while the other modes return -1 and keep the current
     * track. Without a current track the last one is previous.
     */
    public int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int[] sequence = playOrder();
        int position = positionOf(sequence, currentIndex);
        // If there is no current track, position -1 becomes size - 1, the last track. For example,
        // current 0 at position 0 gives -1, which only ALL_TRACKS turns into the last position.
        position = (position < 0 ? size : position) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = size - 1;
        }
        currentIndex = sequence[position];
        advancedIndex = currentIndex;
        return currentIndex;
    }

    /**
     * Makes a new random play order; the current track leads it, so next goes on through the
     * others.
     */
    public void shuffle() {
        int size = items.size();
        int[] shuffled = new int[size];
        for (int i = 0; i < size; i++) {
            shuffled[i] = i;
        }
        // A Fisher–Yates shuffle of the indices, with each j drawn from 0 to i. An empty list
        // leaves an empty order.
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            int position = positionOf(shuffled, currentIndex);
            // Swaps the current track into position 0. For example, [2,0,3,1] with current 3
            // becomes [3,0,2,1], so next() goes on to 0.
            shuffled[position] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        order = shuffled;
    }

    /**
     * Whether both follow the same shuffle order (or neither has been shuffled).
     */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, which is how two unshuffled playlists
        // compare equal.
        return other != null && Arrays.equals(order, other.order);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, with two null ids counting as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Same playlist with the same tracks in the same order and the same current track.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Does not look at the shuffle order, the modes or the playback state; hasSameOrder covers
        // the order.
        if (!isSamePlaylist(playlist) || playlist.size() != size()
                || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before a playlist from a manager is compared with the service's and merged into it.
     * Playlists hold all their items in memory, so there is nothing to load first.
     */
    public static void prepareMerge() {
    }

    /**
     * Whether an entry of the arrays is a playlist file, which a playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // A types array shorter than files gives null from entry() for the missing positions.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromName(entry(types, i)) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order of a different length than the list, for example one restored from a file,
            // is replaced by a fresh shuffle.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // In SEQUENTIAL mode the play order is simply 0 to size - 1, and it is rebuilt on each
        // call.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static String entry(String[] array, int index) {
        // Lets the parallel arrays be shorter than files, returning null past their end.
        return index < array.length ? array[index] : null;
    }

    private static String folderOf(String path) {
        int slash = path != null ? path.lastIndexOf('/') : -1;
        // For example, "Audio604916/playlist_1" gives "Audio604916". A path with no slash, or with
        // its only slash at position 0, gives null.
        return slash > 0 ? path.substring(0, slash) : null;
    }

    private static void keepContext(Context context) {
        Context app = context.getApplicationContext();
        // Keeps the application context when there is one, so the static field does not hold the
        // caller's own context.
        appContext = app != null ? app : context;
    }

    /**
     * Reads a whole stream as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails, so callers pass in a freshly opened
            // stream and never close it themselves.
            in.close();
        }
    }

    /**
     * Builds a playlist from the screens' track arrays, expanding the playlist files among them.
     */
    public static class Builder {
        public String id;
        /** The playlist's path; its folder becomes the asset folder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String albumArtName;
        public String customAlbumArtUrl;
        public int albumArtResourceId;
        public String albumTitle;

        /**
         * Collects items across addResources calls; build() copies the list so later additions
         * don't reach a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are volatile because another thread may call cancel() or poll the state while
         * a build is running.
         */
        private volatile boolean pending = true;
        private volatile boolean building;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public Builder(Context context) {
            keepContext(context);
        }

        /**
         * A builder for a playlist of the given id and type (the path of the playlist).
         */
        public Builder(String id, String type) {
            // Does not set the static context, so readAsset works only after some Builder(Context)
            // has run.
            this.id = id;
            this.path = type;
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addResources(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds an item for each entry; a playlist file entry (an asset or a URL) is read and its
         * tracks take its place. A file that can't be read fails the build.
         */
        public Builder addResources(String[] files, String[] titles, String[] descriptions,
                                    String[] types) {
            pending = false;
            building = true;
            try {
                // Stops at the next entry once cancel() is called or a playlist file fails. Titles
                // and descriptions are matched to files by position.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromName(entry(types, i));
                    if (trackType == AudioItem.TrackType.PLAYLIST) {
                        addPlaylistFile(files[i], entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                                trackType));
                    }
                }
            } finally {
                // Cleared in finally so that isBuilding() turns false even if an entry throws.
                building = false;
            }
            return this;
        }

        /**
         * The playlist, or null when the build was cancelled or a playlist file failed.
         */
        public Playlist build() {
            pending = false;
            // Any earlier cancel or failure makes the whole build yield nothing, even when some
            // items were added.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.type = path;
            playlist.assetFolder = folderOf(path);
            playlist.title = albumTitle;
            playlist.albumArtName = albumArtName;
            playlist.customAlbumArtUrl = customAlbumArtUrl;
            playlist.albumArtResourceId = albumArtResourceId;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A new playlist has no current track, so the shuffled order here is entirely random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isBuilding() {
            return building;
        }

        /** Made but not started yet. */
        public boolean isPending() {
            return pending;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads an .m3u or .pls file. Relative entries are taken relative to the file: assets
         * of an asset file, URLs of a remote one. A URL entry with a negative length is a live
         * stream.
         */
        private void addPlaylistFile(String file, String description) {
            // Any "://" marks the file as remote, and its relative entries are then resolved as
            // URLs.
            boolean remote = file.contains("://");
            String text;
            try {
                text = remote ? readUrl(file) : readAsset(file);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                return;
            }
            // The .pls format is chosen by the file name or by a leading "[playlist]" line, in any
            // case; everything else is parsed as .m3u.
            List<String[]> entries = (file.toLowerCase(Locale.US).endsWith(".pls")
                    || text.trim().toLowerCase(Locale.US).startsWith("[playlist]"))
                    ? parsePls(text) : parseM3u(text);
            for (String[] entry : entries) {
                if (cancelled) {
                    return;
                }
                String uri = entry[0];
                AudioItem.TrackType trackType;
                try {
                    if (uri.contains("://")) {
                        trackType = AudioItem.TrackType.REMOTE;
                    } else if (remote) {
                        uri = new URL(new URL(file), uri).toString();
                        trackType = AudioItem.TrackType.REMOTE;
                    } else {
                        // Prefixes the playlist file's own folder. For example, "t.mp3" in
                        // "lists/x.m3u" becomes "lists/t.mp3"; a file name without a slash leaves
                        // the entry unchanged.
                        uri = file.substring(0, file.lastIndexOf('/') + 1) + uri;
                        trackType = AudioItem.TrackType.ASSET;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                    return;
                }
                if (trackType == AudioItem.TrackType.REMOTE && entry[2] != null
                        && entry[2].trim().startsWith("-")) {
                    trackType = AudioItem.TrackType.STREAM;
                }
                String title = entry[1];
                if (title == null || title.length() == 0) {
                    title = uri.substring(uri.lastIndexOf('/') + 1);
                }
                items.add(new AudioItem(uri, title, description, trackType));
            }
        }

        /** Entries of {uri, title, length}: #EXTINF:length,title lines name the uri after them. */
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<>();
            String title = null;
            String length = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Takes the text after the 8-character "#EXTINF:" prefix. For example,
                    // "#EXTINF:-1,Radio" gives length "-1" and title "Radio"; without a comma the
                    // whole rest is the length and the title stays null.
                    length = comma > 0 ? line.substring(8, comma) : line.substring(8);
                    title = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title, length});
                    // Resets after each uri, so an #EXTINF line applies only to the entry that
                    // follows it.
                    title = null;
                    length = null;
                }
            }
            return entries;
        }

        /** Entries of {uri, title, length} from the FileN, TitleN and LengthN keys. */
        private static List<String[]> parsePls(String text) {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                        : key.startsWith("length") ? 2 : -1;
                // Strips the key's word, which is 4, 5 or 6 letters long. For example, "title2"
                // leaves "2", while "numberofentries" and "version" get field -1 and are skipped.
                String number = field < 0 ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                // A bare "file" key or a non-numeric suffix such as "filex" is ignored.
                if (field < 0 || !number.matches("\\d+")) {
                    continue;
                }
                Integer n = Integer.valueOf(number);
                if (!entries.containsKey(n)) {
                    entries.put(n, new String[3]);
                }
                // Groups the fields by their number in a TreeMap, so the entries come out in
                // number order. A repeated key keeps its last value.
                entries.get(n)[field] = value;
            }
            List<String[]> list = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // Numbers that have a title or length but no File value are dropped.
                if (entry[0] != null && entry[0].length() > 0) {
                    list.add(entry);
                }
            }
            return list;
        }

        private String readAsset(String file) throws IOException {
            if (appContext == null) {
                throw new IOException("No context to read " + file);
            }
            String folder = folderOf(path);
            // Opens the file inside the folder of this builder's path. For example, path
            // "Audio604916/playlist_1" with file "list.m3u" opens "Audio604916/list.m3u".
            return readText(appContext.getAssets().open(folder != null ? folder + "/" + file : file));
        }

        private static String readUrl(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // Any status other than 200 fails, and with it the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return readText(connection.getInputStream());
            } finally {
                // Disconnects on both the success path and the error path.
                connection.disconnect();
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files: its items in list order, the shuffle order, the
     * current track and the modes. LOAD reads what SAVE wrote.
     */
    public static class PlaylistFile {
        public enum CancelReason {NONE, CANCELLED}

        /** Set from another thread to stop a load; a cancelled load leaves no playlist. */
        public volatile CancelReason cancelReason = CancelReason.NONE;
        /** When the file was last written, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;
        /**
         * These flags are volatile because another thread polls them while a load or save runs.
         */
        private volatile boolean pending = true;
        private volatile boolean loadingOrSaving;
        private volatile boolean loadingCancelled;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when the app has no such file
         * @throws IOException           when it can't be read or holds no playlist
         */
        public void loadFromFile(Context context, String filename) throws IOException {
            pending = false;
            loadingOrSaving = true;
            try {
                File file = new File(context.getFilesDir(), filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // Recorded before reading, so even a cancelled load updates lastModified.
                lastModified = file.lastModified();
                String text = readText(new FileInputStream(file));
                // Cancellation is checked only between reading and parsing. A cancelled load keeps
                // any earlier playlist and sets loadingCancelled.
                if (isCancelled()) {
                    loadingCancelled = true;
                    return;
                }
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                // Missing keys and unknown enum names, which raise IllegalArgumentException from
                // valueOf, are both reported as an unreadable file.
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                loadingOrSaving = false;
            }
        }

        public void saveToFile(Context context, String filename) throws IOException {
            pending = false;
            loadingOrSaving = true;
            try {
                File file = new File(context.getFilesDir(), filename);
                // The whole JSON is built before the file is opened, so a JSON failure leaves the
                // old file unchanged; the write itself replaces the file's contents.
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException("Can't write " + filename, e);
            } finally {
                loadingOrSaving = false;
            }
        }

        /**
         * The loaded playlist, or null when none was loaded.
         */
        public Playlist createPlaylist(Context context) {
            // The context is not used. The result is the playlist passed to the constructor or the
            // one the last load produced.
            return playlist;
        }

        public boolean isCancelled() {
            return cancelReason != CancelReason.NONE;
        }

        /** Whether a load stopped because it was cancelled. */
        public boolean isLoadingCancelled() {
            return loadingCancelled;
        }

        public boolean isLoadingOrSaving() {
            return loadingOrSaving;
        }

        /** Made but not started yet. */
        public boolean isPending() {
            return pending;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so null fields are left out and
            // read back as null through optString.
            json.put("id", playlist.id);
            json.put("type", playlist.type);
            json.put("title", playlist.title);
            json.put("assetFolder", playlist.assetFolder);
            json.put("albumArtName", playlist.albumArtName);
            json.put("customAlbumArtUrl", playlist.customAlbumArtUrl);
            json.put("albumArtResourceId", playlist.albumArtResourceId);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playbackState", playlist.playbackState.name());
            json.put("currentIndex", playlist.currentIndex);
            // The order is written only once a shuffle has made one.
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("genre", item.genre);
                entry.put("year", item.year);
                entry.put("trackType", item.trackType.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The items array and each item's trackType are required, and a missing one fails the
            // load.
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null),
                        entry.optString("title", null), entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.genre = entry.optString("genre", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.type = json.optString("type", null);
            playlist.title = json.optString("title", null);
            playlist.assetFolder = json.optString("assetFolder", null);
            playlist.albumArtName = json.optString("albumArtName", null);
            playlist.customAlbumArtUrl = json.optString("customAlbumArtUrl", null);
            playlist.albumArtResourceId = json.optInt("albumArtResourceId");
            // The modes and the playback state are required names; a missing one gives a
            // JSONException, and an unknown one gives an IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            // Runs while the order is still null. In SHUFFLE mode a valid index counts as picked
            // and triggers a fresh shuffle, which the saved order below replaces.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            // A saved order is used only when its length matches the items; otherwise the order
            // from setCurrentIndex stays, or stays null in SEQUENTIAL mode.
            if (order != null && order.length() == items.size()) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }
    }
}
