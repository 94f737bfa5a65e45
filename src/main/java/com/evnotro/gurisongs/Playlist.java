/*
 * Keeps an ordered list of AudioItems and a cursor. The navigation methods move the cursor
 * according to the repeat mode. PlaylistExpander builds a Playlist from resource arrays,
 * downloading and parsing feed entries into tracks; its state can be cancelled from another
 * thread, and once cancelled it stays cancelled. PlaylistLoader reads a whole private file into a
 * JSONObject that toPlaylist turns into a Playlist through fromJson, and it writes a playlist with
 * toJson. toJson and fromJson use the same keys, so a saved list loads back with its fields.
 */
package com.evnotro.gurisongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen and a cursor over them. A PlaylistExpander builds one from the four
 * parallel track arrays (expanding feeds); a PlaylistLoader saves it to and loads it from a JSON
 * file in the app's private files.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SyncMode { AUTOMATIC }

    public enum AdvanceTrigger { MANUAL }

    /** id is the expander's key, e.g. "Audio276185/playlist_1"; folder its part before the first "/". */
    public String id, name, folder, ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Metadata kept with the list: copied into an expander that rebuilds it, and saved. */
    public String description, author, subtitle, artworkUrl, category, basePath, genre,
            defaultArtist, defaultAlbum, notes, tags, sourceType, fileExtension;
    public int version, trackCount;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track. setCurrentIndex does not check its argument, so
     * currentItem returns null for any index out of range.
     */
    private int currentIndex = -1;

    /** @return true when a track type is "feed": the list is then loaded or expanded by the manager */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // Only the first min(types, files) entries are checked. For example, with 3 types and 2
        // files the third type is ignored.
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            // The type is trimmed and compared without case, so " Feed " counts.
            if (AudioItem.Source.FEED.name().equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /** Run before a list is compared with the service's list; the comparisons need nothing prepared. */
    public static void prepareSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range gives null, not an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first position whose track isSameTrack reports as a match.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A track with a null uri never matches, so indexOfUri(null) always returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the cursor, -1 when there is no current track */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // A cursor of -1 or beyond the end never makes any index current.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Moves to the next track; past the last one, to the first with ALL_TRACKS, else to none. */
    public void advance(AdvanceTrigger trigger) {
        // Example with 3 tracks: from index 2, 3 is not below 3, so the cursor wraps to 0 with
        // ALL_TRACKS and becomes -1 otherwise. ONE_TRACK is treated like OFF. From -1 the cursor
        // moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
        }
    }

    /** Moves to the previous track; before the first one, to the last with ALL_TRACKS. */
    public void previous() {
        // At index 0 or -1, the cursor goes to the last track with ALL_TRACKS and to 0 otherwise.
        // On an empty list it stays as it is.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /** Puts the tracks in a random order; the cursor stays on its track. */
    public void shuffle() {
        AudioItem current = currentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The track that was current is found again by List.indexOf after the shuffle. With no
            // current track, the cursor stays where it was.
            currentIndex = items.indexOf(current);
        }
    }

    /** @return true when other is the same logical list (same id) */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists without an id never count as the same, even when compared with themselves.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Identity only: a loaded copy of the same list is not identical.
        return this == other;
    }

    /** @return true when other holds the same tracks in the same order */
    public boolean sharesOrderWith(Playlist other) {
        // Lists of different lengths fail before any track is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each track is saved with seven fields: title, description, album, artist, year, uri and
     * source. org.json drops a key whose value is put as null, and fromJson's null fallbacks then
     * bring such fields back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year)
                    .put("uri", item.uri).put("source", item.source.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("playbackState", playbackState.name())
                .put("currentIndex", currentIndex).put("description", description).put("author", author)
                .put("subtitle", subtitle).put("artworkUrl", artworkUrl).put("category", category)
                .put("basePath", basePath).put("genre", genre).put("defaultArtist", defaultArtist)
                .put("defaultAlbum", defaultAlbum).put("notes", notes).put("tags", tags)
                .put("sourceType", sourceType).put("fileExtension", fileExtension)
                .put("version", version).put("trackCount", trackCount).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) {
        Playlist p = new Playlist();
        // A missing key gives null, matching a field that was null when saved.
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", null);
        p.ownerClassName = json.optString("ownerClassName", null);
        // The name must be a constant of the enum. An unknown name makes valueOf throw
        // IllegalArgumentException out of fromJson.
        p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
        p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
        p.playbackState = AudioService.PlaybackState.valueOf(json.optString("playbackState", p.playbackState.name()));
        // The stored cursor is used as it is, without checking it against the number of tracks.
        p.currentIndex = json.optInt("currentIndex", -1);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.subtitle = json.optString("subtitle", null);
        p.artworkUrl = json.optString("artworkUrl", null);
        p.category = json.optString("category", null);
        p.basePath = json.optString("basePath", null);
        p.genre = json.optString("genre", null);
        p.defaultArtist = json.optString("defaultArtist", null);
        p.defaultAlbum = json.optString("defaultAlbum", null);
        p.notes = json.optString("notes", null);
        p.tags = json.optString("tags", null);
        p.sourceType = json.optString("sourceType", null);
        p.fileExtension = json.optString("fileExtension", null);
        // A missing number gives 0.
        p.version = json.optInt("version");
        p.trackCount = json.optInt("trackCount");
        JSONArray tracks = json.optJSONArray("items");
        // Without an "items" array the playlist has no tracks.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            item.uri = track.optString("uri", null);
            // source must hold the name of a Source constant, as toJson writes it.
            item.source = AudioItem.Source.valueOf(track.optString("source"));
            p.items.add(item);
        }
        return p;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A "feed" entry is fetched over HTTP
     * and gives one FILE track per item enclosure, so a list with feeds is expanded on a worker
     * thread, where cancel() stops it.
     */
    public static class PlaylistExpander {
        /**
         * key becomes the Playlist's id, and build takes the folder from it.
         */
        public String key, name, ownerClassName;
        public SyncMode syncMode = SyncMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, subtitle, artworkUrl, category, basePath, genre,
                defaultArtist, defaultAlbum, notes, tags, sourceType, fileExtension;
        public int version, trackCount;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Read and written only through synchronized methods, so cancel from another thread is
         * seen by a running expansion.
         */
        private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The key and modes are set on the fields. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(files), r.getStringArray(titles),
                    r.getStringArray(descriptions), r.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // titles, descriptions and types must be at least as long as files. Cancel is
                // checked before each entry, and after a cancel the remaining entries are skipped.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // The type is upper-cased, so "file" gives FILE. An unknown type throws
                    // IllegalArgumentException, which this try does not catch, so it leaves
                    // addTracks.
                    AudioItem.Source source = AudioItem.Source.valueOf(types[i].trim().toUpperCase(Locale.ROOT));
                    if (source == AudioItem.Source.FEED) {
                        // The feed's tracks are appended in place of the feed entry, so the list
                        // order follows the arrays.
                        addFeed(files[i]);
                    } else {
                        AudioItem item = new AudioItem();
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.uri = files[i];
                        item.source = source;
                        items.add(item);
                    }
                }
                // If cancel came first, this has no effect and the state stays CANCELLED.
                setState(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Tracks added before the failure stay in the list, but build returns null once
                // the state is FAILED.
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            // The download blocks the calling thread, so a list with feeds must not be expanded on
            // the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With no encoding given, the parser takes it from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    // Each item start tag opens a new track. Tags outside an item, such as the
                    // channel's own title, are skipped by the item == null branch.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem();
                        item.source = AudioItem.Source.FILE;
                    } else if (item == null) {
                        continue;
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        // If an item has several enclosures, the last one's url is kept.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next() continues after the element.
                        item.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        item.description = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** @return the playlist, or null when expanding failed or was cancelled */
        public Playlist build() {
            // Checked again here, so a cancel that comes after expansion finished still makes
            // build return null.
            if (hasState(PlaylistLoader.LoaderState.FAILED) || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = key;
            p.name = name;
            // Example: "Audio276185/playlist_1" gives folder "Audio276185". A key without "/"
            // gives a null folder.
            p.folder = key != null && key.indexOf('/') >= 0 ? key.substring(0, key.indexOf('/')) : null;
            p.ownerClassName = ownerClassName;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.description = description;
            p.author = author;
            p.subtitle = subtitle;
            p.artworkUrl = artworkUrl;
            p.category = category;
            p.basePath = basePath;
            p.genre = genre;
            p.defaultArtist = defaultArtist;
            p.defaultAlbum = defaultAlbum;
            p.notes = notes;
            p.tags = tags;
            p.sourceType = sourceType;
            p.fileExtension = fileExtension;
            p.version = version;
            p.trackCount = trackCount;
            // The tracks are copied, so the built playlist does not share the expander's list.
            p.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new list has cursor -1, which the shuffle leaves unchanged.
                p.shuffle();
            }
            return p;
        }

        /** A cancelled expander stays cancelled. */
        private synchronized void setState(PlaylistLoader.LoaderState newState) {
            // CANCELLED is final. DONE and FAILED are not: another addTracks call sets RUNNING
            // again.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private synchronized boolean hasState(PlaylistLoader.LoaderState s) {
            return state == s;
        }

        public synchronized void cancel() {
            // Sets the state directly, so a cancel always takes effect, whatever state the
            // expander is in.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return hasState(PlaylistLoader.LoaderState.PENDING);
        }

        public boolean isRunning() {
            return hasState(PlaylistLoader.LoaderState.RUNNING);
        }

        public boolean isCancelled() {
            return hasState(PlaylistLoader.LoaderState.CANCELLED);
        }
    }

    /** Saves a playlist to, or loads one from, a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the file loaded, in ms. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // A missing file makes openFileInput throw FileNotFoundException, which the
            // IOException branch marks FAILED and rethrows.
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked before each read. A cancelled load returns without an
                // exception, leaves json as it was and keeps the state CANCELLED.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    // The whole file is decoded as UTF-8 and parsed at once. Text that is not JSON
                    // is reported as an IOException below.
                    json = new JSONObject(out.toString("UTF-8"));
                    setState(LoaderState.DONE);
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(filename + " is no playlist", e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The whole JSON text is built in memory before writing, and MODE_PRIVATE replaces
                // any earlier file. Only a loader made with a playlist can save.
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** @return the playlist loaded, or null when none was */
        public Playlist toPlaylist(Context context) {
            // Each call parses the stored JSON again and returns a new Playlist.
            return json == null ? null : fromJson(json);
        }

        private void setState(LoaderState newState) {
            // A cancel is final here too: RUNNING, DONE and FAILED cannot overwrite it.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
