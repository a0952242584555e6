/*
 * Holds a screen's tracks with a current index and a play order that is either list order or the
 * permutation in shuffleOrder; next and previous go through positionOf and indexAt to translate
 * between the two. PlaylistExpander builds the first playlist on the main thread from resource
 * arrays. Expander later rebuilds it on a worker thread, replacing each PODCAST entry with its
 * feed's episodes and copying folder, owner and modes from the manager's current playlist. Loader
 * writes a playlist as JSON and reads it back. The id, owner class plus asset path, ties all of
 * these builds together as one playlist.
 */
package com.ellador.dewa19;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with their play order and current index. A playlist is built from the
 * screen's resource arrays (PlaylistExpander), expanded with its podcast feeds' episodes
 * (Expander) and saved to / loaded from an app-private JSON file (Loader).
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the next/previous buttons; AUTOMATIC is the advance at a track's end.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum UpdatePolicy { AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String author;
    public String category;
    public String extras;
    /** The asset folder that ASSET track uris are relative to. */
    public String folder;
    public String sourcePath;
    public String ownerClassName;
    public UpdatePolicy updatePolicy;
    public PlaylistExpander.ExpanderState expanderState;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> tracks = new ArrayList<>();
    /** In SHUFFLE, the track indexes in play order. */
    public List<Integer> shuffleOrder = new ArrayList<>();

    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range value to it.
     */
    private int currentIndex = -1;
    /** When the playlist was expanded; 0 for one built from resources only. */
    private long expansionTime;

    /**
     * Used by the builders, which fill the public fields directly.
     */
    Playlist() {
    }

    /**
     * The playlist a Loader has read (its state DONE). The context is not needed for that.
     */
    public Playlist(final Loader loader, final Context ctx) {
        // Copies every saved field but playerState, which stays Stopped; the track and shuffle
        // lists are the loaded instance's own lists, not copies.
        final Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        author = loaded.author;
        category = loaded.category;
        extras = loaded.extras;
        folder = loaded.folder;
        sourcePath = loaded.sourcePath;
        ownerClassName = loaded.ownerClassName;
        updatePolicy = loaded.updatePolicy;
        expanderState = loaded.expanderState;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        tracks = loaded.tracks;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
        expansionTime = loaded.expansionTime;
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getTrack(final int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(final int index) {
        final AudioItem track = getTrack(index);
        return track != null ? track.uri : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the selection (-1).
     */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(final int index) {
        // False for -1 even when nothing is selected, since -1 is not a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track in play order (shuffleOrder in SHUFFLE). The automatic advance
     * stays on the track with ONE_TRACK, wraps to the first with ALL_TRACKS and ends (false, index
     * unchanged) after the last with OFF. The manual advance ignores ONE_TRACK and always wraps.
     * Without a current track it moves to the first. False only for that end, or an empty list.
     */
    public boolean next(final AdvanceMode mode) {
        final int size = size();
        if (size == 0) {
            return false;
        }
        // Repeat-one only holds a valid current track; with none selected the advance falls
        // through and picks the first track in play order.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // -1 when nothing is selected, so the increment below lands on position 0.
        int position = positionOf(currentIndex);
        // Example in SEQUENTIAL with three tracks: from index 1 the position becomes 2; from index
        // 2 an AUTOMATIC advance returns false under OFF, and also under a null repeatMode, but
        // wraps to 0 under ALL_TRACKS.
        if (position + 1 < size) {
            position++;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        } else {
            position = 0;
        }
        // In SHUFFLE the position maps back through shuffleOrder: with order [2, 0, 1] and current
        // index 0 the position is 1, so the next position is 2 and the new index is 1.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last; without a
     * current track it moves to the last. False only for an empty list.
     */
    public boolean previous() {
        final int size = size();
        if (size == 0) {
            return false;
        }
        final int position = positionOf(currentIndex);
        // Position -1 (no current track) and position 0 both lead to the last position, size - 1.
        currentIndex = indexAt(position > 0 ? position - 1 : size - 1);
        return true;
    }

    /**
     * A new random play order of all tracks.
     */
    public void shuffle() {
        // Builds 0 to size - 1 and permutes it, so the order holds each index exactly once; an
        // empty list gives an empty order.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Replaces the list rather than editing it, so a list shared with another instance, such
        // as through the Loader constructor, is left as it was.
        shuffleOrder = order;
    }

    /**
     * The same playlist, possibly another instance or version of it: the ids match.
     */
    public boolean isSamePlaylist(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The screen's playlist can be expanded when its track types name a podcast feed.
     */
    public static boolean isExpandable(final Context ctx) {
        // Reads the resource array of track types, so the answer comes from the resource data, not
        // from any expanded playlist.
        return Arrays.asList(ctx.getResources().getStringArray(R.array.Audio470167_track_types))
                .contains(AudioItem.Type.PODCAST.name());
    }

    /**
     * Logs the playlist the manager holds.
     */
    public static void logState() {
        // Reads the manager's playlist only to log its id and size; it changes nothing.
        final Playlist current = Audio470167_PlaylistManager.getCurrentPlaylist();
        Log.d(TAG, current != null
                ? "manager playlist " + current.id + ", " + current.size() + " tracks"
                : "manager holds no playlist");
    }

    /** The position of a track index in play order, -1 for none. */
    private int positionOf(final int index) {
        // In list order the position is the index itself; an invalid index gives -1.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // A missing order, or one whose size no longer matches the tracks (for example a loaded
        // file whose order had a different count), is replaced by a new shuffle before the lookup,
        // so the play order can change here.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // indexOf gives -1 for an index not in the order, which next and previous treat as no
        // current track.
        return shuffleOrder.indexOf(index);
    }

    private int indexAt(final int position) {
        // The position must be valid: callers only pass values from 0 to size - 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** One track of the resource arrays; the type is the constant name. */
    private static AudioItem trackOf(final String file, final String title, final String description,
                                     final String type) {
        // valueOf throws IllegalArgumentException for a type string that names no constant; build
        // lets it through, while Expander.expand turns it into FAILED. The format is always empty
        // here.
        return new AudioItem(file, title, description, AudioItem.Type.valueOf(type), "");
    }

    /**
     * Builds a playlist on the main thread from the screen's asset folder and resource arrays,
     * as they are: PODCAST entries are not fetched here (only Expander does that).
     */
    public static class PlaylistExpander {
        /**
         * RESOURCE: the tracks are the resource arrays as they are; EXPANDED: feeds were replaced
         * by their episodes.
         */
        public enum ExpanderState { RESOURCE, EXPANDED }

        public String assetPath;
        /**
         * build copies this into the playlist's expanderState; RESOURCE unless a caller sets it
         * otherwise.
         */
        public ExpanderState state = ExpanderState.RESOURCE;
        public UpdatePolicy updatePolicy;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * ctx is the screen; its class is the owner until activityClassName is set.
         */
        public PlaylistExpander(final Context ctx) {
            // The runtime class name of ctx, so a subclass screen gets its own id.
            activityClassName = ctx.getClass().getName();
        }

        public void setTrackArrays(final String[] files, final String[] titles, final String[] descriptions,
                                   final String[] types) {
            // The arrays are kept, not copied, and are read in parallel by index, so titles,
            // descriptions and types need at least as many entries as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * The id is the owner class and the asset path, so every build and expansion of the
         * screen's playlist is the same playlist, also across runs.
         */
        public Playlist build() {
            final Playlist result = new Playlist();
            // Example: owner "a.Main" and asset path "audio/show" give the id "a.Main/audio/show"
            // and the name "show"; a path without '/' is used whole as the name, and a null
            // assetPath throws.
            result.id = activityClassName + "/" + assetPath;
            result.name = assetPath.substring(assetPath.lastIndexOf('/') + 1);
            result.folder = assetPath;
            result.sourcePath = assetPath;
            result.ownerClassName = activityClassName;
            result.updatePolicy = updatePolicy;
            result.expanderState = state;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            // Without arrays the playlist has no tracks but is otherwise complete.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    result.tracks.add(trackOf(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            // Shuffled on every build, so shuffleOrder matches the tracks even in SEQUENTIAL, and
            // switching to SHUFFLE later needs no reshuffle.
            result.shuffle();
            return result;
        }
    }

    /**
     * Expands the resource arrays on the manager's worker thread: each PODCAST entry is replaced by
     * the episodes of its RSS feed, every other entry is one track. The folder, owner and modes come
     * from the manager's current playlist (the one the screen built before asking for EXPAND).
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String title;
        public String author;
        public String category;
        public String extras;
        /**
         * Volatile because expand writes it on the worker thread while the main thread reads it
         * and cancel writes it.
         */
        public volatile State state = State.PENDING;

        private final String id;
        private final String name;
        /**
         * Read by expand and parseFeed between entries and feed events, so a cancel from the main
         * thread is seen without locking.
         */
        private volatile boolean cancelled;
        /**
         * Set only when an expansion reaches DONE.
         */
        private Playlist playlist;

        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Called from the main thread; expand stops at the next entry or feed item.
         */
        public void cancel() {
            cancelled = true;
            // The state changes at once, so a caller sees CANCELLED while expand is still on its
            // current entry or feed request; a cancel after DONE also hides the result, as
            // getPlaylist checks the flag.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Expander expand(final String[] files, final String[] titles, final String[] descriptions,
                               final String[] types) {
            // Runs on a worker thread and returns this, so the caller reads state and getPlaylist
            // from the returned object.
            state = State.RUNNING;
            final Playlist result = new Playlist();
            result.id = id;
            result.name = name;
            result.title = title;
            result.author = author;
            result.category = category;
            result.extras = extras;
            // Without a current playlist the folder, owner and modes stay null.
            final Playlist source = Audio470167_PlaylistManager.getCurrentPlaylist();
            if (source != null) {
                result.folder = source.folder;
                result.sourcePath = source.sourcePath;
                result.ownerClassName = source.ownerClassName;
                result.updatePolicy = source.updatePolicy;
                result.shuffleMode = source.shuffleMode;
                result.repeatMode = source.repeatMode;
            }
            result.expanderState = PlaylistExpander.ExpanderState.EXPANDED;
            try {
                // A feed's episodes take the feed entry's place, so track order follows the
                // arrays: [FILE a, PODCAST f, FILE b] with two items in f gives a, the two
                // episodes in feed order, then b.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (AudioItem.Type.PODCAST.name().equals(types[i])) {
                        try {
                            result.tracks.addAll(readFeed(files[i]));
                        } catch (IOException | XmlPullParserException ex) {
                            // The feed is left out; the other entries still expand.
                            Log.w(TAG, "feed left out: " + files[i], ex);
                        }
                    } else {
                        result.tracks.add(trackOf(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (IllegalArgumentException ex) {
                // A track type that is not an AudioItem.Type name.
                Log.e(TAG, "expansion failed", ex);
                state = State.FAILED;
                return this;
            }
            // A cancel during the loop discards the partial result, so playlist stays unset.
            if (cancelled) {
                state = State.CANCELLED;
                return this;
            }
            // Every successful expansion gets a new random order and the current time; the current
            // index stays -1.
            result.shuffle();
            result.expansionTime = System.currentTimeMillis();
            playlist = result;
            state = State.DONE;
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist getPlaylist() {
            // Checks the flag rather than state, so a cancel that came after DONE still yields
            // null.
            return cancelled ? null : playlist;
        }

        private List<AudioItem> readFeed(final String feedUrl) throws IOException, XmlPullParserException {
            // One connection per feed, with 15 s to connect and 15 s per read; timeouts and HTTP
            // error responses surface as IOException and leave the feed out.
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                final InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    final XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    return parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Each RSS item with an enclosure becomes a FILE track: item title and description,
         * enclosure url, enclosure type as the format. Namespaced elements (itunes:title ...) are
         * skipped.
         */
        private List<AudioItem> parseFeed(final XmlPullParser parser) throws IOException, XmlPullParserException {
            final List<AudioItem> items = new ArrayList<>();
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosureUrl = null;
            String enclosureType = null;
            // The loop also ends on a cancel and returns the episodes read so far, which expand
            // then discards.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG && isRss(parser)) {
                    final String tag = parser.getName();
                    // Each item starts with cleared fields, so values from a previous item never
                    // carry over.
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosureUrl = null;
                        enclosureType = null;
                    } else if (inItem && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the loop's next call then moves past.
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        // Attributes are read without a namespace; a missing one gives null.
                        enclosureUrl = parser.getAttributeValue(null, "url");
                        enclosureType = parser.getAttributeValue(null, "type");
                    }
                } else if (event == XmlPullParser.END_TAG && isRss(parser) && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item without an enclosure url yields no track; a missing enclosure type
                    // becomes an empty format.
                    if (enclosureUrl != null) {
                        items.add(new AudioItem(enclosureUrl.trim(), itemTitle, itemDescription,
                                AudioItem.Type.FILE, enclosureType != null ? enclosureType : ""));
                    }
                }
            }
            return items;
        }

        private static boolean isRss(final XmlPullParser parser) {
            final String namespace = parser.getNamespace();
            // Elements with no namespace count as RSS, whether the parser reports null or an empty
            // string.
            return namespace == null || namespace.isEmpty();
        }
    }

    /**
     * Saves a playlist to, or loads one from, an app-private file of JSON text. The file keeps the
     * expansion time, so a loaded playlist saved again keeps it too.
     */
    public static class Loader {
        public enum State { LOADING, SAVING, CANCELLED, FAILED, DONE }

        /** The manager sets it from the main thread (cancel) and the worker thread. */
        public volatile State state = State.LOADING;
        /** After a load: when the loaded playlist was expanded. */
        public long timestamp;

        private Playlist playlist;

        public Loader() {
        }

        public Loader(final Playlist playlist) {
            // Saving keeps a reference to the playlist, so changes made to it before write are
            // what gets written.
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            // Only the CANCELLED state counts, so cancelling means setting state.
            return state == State.CANCELLED;
        }

        public void write(final DataOutputStream out) throws IOException {
            try {
                // write adds no length prefix or terminator; load reads the whole file back as one
                // JSON text.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                // JSON errors are wrapped, so callers handle a single exception type.
                throw new IOException(ex);
            }
        }

        /**
         * Throws FileNotFoundException when the file is absent; a malformed file sets FAILED.
         */
        public void load(final Context ctx, final String filename) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = ctx.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked between 8 KiB chunks; a cancel stops reading, and the
                // bytes read so far are dropped.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                // A cancelled load leaves playlist and timestamp as they were, with state
                // CANCELLED.
                return;
            }
            try {
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                // 0 for a playlist that was saved before any expansion.
                timestamp = playlist.expansionTime;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException ex) {
                Log.w(TAG, "malformed playlist file " + filename, ex);
                state = State.FAILED;
            }
        }

        private static JSONObject toJson(final Playlist p) throws JSONException {
            final JSONObject o = new JSONObject();
            // put with a null value leaves the key out, and a missing key reads back as null.
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("title", p.title);
            o.put("author", p.author);
            o.put("category", p.category);
            o.put("extras", p.extras);
            o.put("folder", p.folder);
            o.put("sourcePath", p.sourcePath);
            o.put("ownerClassName", p.ownerClassName);
            o.put("updatePolicy", nameOf(p.updatePolicy));
            o.put("expanderState", nameOf(p.expanderState));
            o.put("shuffleMode", nameOf(p.shuffleMode));
            o.put("repeatMode", nameOf(p.repeatMode));
            // Saved as -1 when nothing is selected; fromJson maps it back through setCurrentIndex.
            o.put("currentIndex", p.currentIndex);
            // Always saved, 0 when never expanded, because fromJson requires the key.
            o.put("expansionTime", p.expansionTime);
            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : p.tracks) {
                final JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("type", nameOf(item.type));
                t.put("host", item.host);
                t.put("bitrate", item.bitrate);
                t.put("format", item.format);
                tracks.put(t);
            }
            o.put("tracks", tracks);
            // Saved even in SEQUENTIAL, so a later switch to SHUFFLE keeps the same order.
            o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            return o;
        }

        private static Playlist fromJson(final JSONObject o) throws JSONException {
            final Playlist p = new Playlist();
            p.id = string(o, "id");
            p.name = string(o, "name");
            p.title = string(o, "title");
            p.author = string(o, "author");
            p.category = string(o, "category");
            p.extras = string(o, "extras");
            p.folder = string(o, "folder");
            p.sourcePath = string(o, "sourcePath");
            p.ownerClassName = string(o, "ownerClassName");
            // Enum fields may be absent and then stay null; a present but unknown name throws
            // IllegalArgumentException, which load turns into FAILED.
            p.updatePolicy = o.isNull("updatePolicy") ? null : UpdatePolicy.valueOf(o.getString("updatePolicy"));
            p.expanderState = o.isNull("expanderState") ? null
                    : PlaylistExpander.ExpanderState.valueOf(o.getString("expanderState"));
            p.shuffleMode = o.isNull("shuffleMode") ? null : ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = o.isNull("repeatMode") ? null : RepeatMode.valueOf(o.getString("repeatMode"));
            // getLong, getJSONArray and getInt throw for a missing key, so expansionTime, tracks,
            // shuffleOrder and currentIndex are required.
            p.expansionTime = o.getLong("expansionTime");
            final JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject t = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"),
                        string(t, "description"), t.isNull("type") ? null : AudioItem.Type.valueOf(t.getString("type")),
                        string(t, "format"));
                item.host = string(t, "host");
                item.bitrate = string(t, "bitrate");
                p.tracks.add(item);
            }
            // The order is taken as stored; if its length differs from the tracks, positionOf
            // replaces it on first use in SHUFFLE.
            final JSONArray order = o.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            // Set after the tracks, as setCurrentIndex checks the index against them.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }

        private static String string(final JSONObject o, final String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null.
            return o.isNull(key) ? null : o.getString(key);
        }

        private static String nameOf(final Enum<?> value) {
            // Pairs with the isNull checks in fromJson: a null enum is left out when saved and
            // reads back as null.
            return value != null ? value.name() : null;
        }
    }
}
