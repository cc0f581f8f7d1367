/*
 * Holds a podcast's episode list with a cursor on the current track, and moves that cursor forward
 * or back according to the repeat mode. PlaylistExpander turns parallel resource arrays into
 * tracks, fetching and parsing an RSS feed for each RSS_FEED entry, and its build() copies the
 * gathered fields into a new Playlist. PlaylistStore writes a playlist as JSON to a private app
 * file and reads it back; the Playlist(PlaylistStore, Context) constructor then copies the loaded
 * fields. Both helpers keep a volatile state that another thread can set to CANCELLED, and they
 * check it between their steps.
 */
package com.syratix.raadalkurdy;

import android.content.Context;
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
import java.util.ArrayList;

/**
 * The podcast's list of episodes with its current track and its repeat, shuffle and sort modes.
 * A PlaylistExpander builds one from the resource arrays, fetching the RSS feeds they name; a
 * PlaylistStore saves one to and loads one from a JSON file in the app's files.
 */
public class Playlist {

    /**
     * OFF stops at either end; ONE_TRACK replays only a track that completed; ALL_TRACKS wraps
     * around in both next() and previous().
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /**
     * Why the player moves on: the user asked, or the track played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Identity used by isSameAs; a built playlist takes the expander's id, or its path when that
     * id is null.
     */
    public String id;
    public String name;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String path;
    public String audioFolder;
    public String source;
    /**
     * Name of the context class that built the playlist; empty for an expander made without a
     * context.
     */
    public String className;
    public String shortClassName;
    /**
     * size() treats a null list as empty, so the index methods below work without a list.
     */
    public ArrayList<AudioItem> items;
    /**
     * Milliseconds since the epoch at which the expander finished, 0 for one that never expanded;
     * PlaylistStore saves and restores it.
     */
    public long timestamp;
    public SortOrder sortOrder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Not saved by PlaylistStore and not copied by the store constructor, so each new Playlist
     * starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Cursor into items, with -1 for no current track. It is not saved or copied, so a restored
     * playlist starts without one, and setCurrentIndex does not check its range.
     */
    private int currentIndex = -1;

    /**
     * Only build() and fromJson use this, and each fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * The playlist a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store must hold a playlist, from a finished load() or from its own constructor. The
        // items list is assigned, not copied, so both playlists refer to the same list.
        Playlist saved = store.playlist;
        id = saved.id;
        name = saved.name;
        title = saved.title;
        author = saved.author;
        imageUrl = saved.imageUrl;
        description = saved.description;
        link = saved.link;
        path = saved.path;
        audioFolder = saved.audioFolder;
        source = saved.source;
        // A file without these keys gives null from getString; here they become empty strings.
        className = (saved.className != null) ? saved.className : "";
        shortClassName = (saved.shortClassName != null) ? saved.shortClassName : "";
        items = saved.items;
        timestamp = saved.timestamp;
        sortOrder = saved.sortOrder;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
    }

    /**
     * True when the podcast's track types name an RSS feed, so the list comes from expanding it.
     */
    public static boolean isExpandable(Context context) {
        // Only the types array is read; one RSS_FEED entry among any number of others is enough.
        String[] types = context.getResources().getStringArray(R.array.Podcast22290_track_types);
        for(String type : types) {
            if(AudioItem.Type.RSS_FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // An empty or null list has no valid index, so every index fails.
        return (index >= 0) && (index < size());
    }

    /**
     * Null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps a query for index -1 from matching while there is no current track.
        return (currentIndex != -1) && (index == currentIndex);
    }

    /**
     * The index of the first item with this uri, or -1.
     */
    public int indexOf(String uri) {
        // Compared with ObjectUtils.equal, so a null uri matches the first item whose uri is null.
        for(int i = 0; i < size(); i++) {
            if(ObjectUtils.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index. A track that completed under ONE_TRACK is
     * played again. Past the end ALL_TRACKS wraps to the first; otherwise -1 is returned and the
     * current index stays as it was.
     */
    public int next(AdvanceReason reason) {
        // An empty list gives -1 without touching the cursor.
        if(size() == 0) {
            return -1;
        }
        // Only an automatic advance repeats; a MANUAL skip under ONE_TRACK moves on as under OFF.
        // With no current track this returns -1.
        if((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return currentIndex;
        }
        // From -1, meaning no current track, this gives 0, the first item. Example with 3 items at
        // index 2: index becomes 3, so OFF and ONE_TRACK return -1 while ALL_TRACKS wraps to 0.
        int index = currentIndex + 1;
        if(index >= size()) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = 0;
        }
        // The cursor moves only when a valid index is returned.
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index. Before the start ALL_TRACKS wraps to the
     * last; otherwise -1 is returned and the current index stays as it was.
     */
    public int previous() {
        if(size() == 0) {
            return -1;
        }
        // From 0 or -1 this falls below zero; with 3 items, ALL_TRACKS wraps to 2 and the other
        // modes return -1.
        int index = currentIndex - 1;
        if(index < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = size() - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * True when other is the same playlist, i.e. has the same id.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Builds a Playlist from the podcast's resource arrays. Entries of type RSS_FEED are fetched
     * over HTTP and each of the feed's items becomes a track; the other entries become tracks as
     * they are. A failed fetch or parse, or a cancel, leaves no playlist: build() returns null.
     */
    public static class PlaylistExpander {

        /**
         * expand() sets RUNNING and then FINISHED; cancel() sets CANCELLED, and expand() never
         * overwrites that afterwards.
         */
        public enum ExpanderState { PENDING, RUNNING, STARTED, FINISHED, CANCELLED }

        /**
         * Used for both the connect and the read of each feed, so a stalled server fails that
         * fetch after ten seconds in either step.
         */
        private static final int TIMEOUT_MILLISECS = 10000;
        /**
         * The namespace URI the parser reports for itunes: elements, compared with getNamespace()
         * in readRss.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public String path;
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in expand() and
         * readRss.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Null until expand() runs; build() then substitutes an empty list.
         */
        public ArrayList<AudioItem> items;
        public long timestamp;
        /**
         * Defaults that build() copies into the playlist unless the caller changes them first.
         */
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityName;
        /**
         * Filled by readRss from a feed's channel when the feed gives them; with several feeds,
         * the last one that gives a value wins.
         */
        public String author;
        public String imageUrl;
        public String description;
        public String link;

        private final String className;
        private final String shortClassName;
        /**
         * Set on a fetch or parse error; build() then returns null even though state is FINISHED.
         */
        private volatile boolean failed;

        /**
         * The built playlist belongs to the given context's class.
         */
        public PlaylistExpander(Context context) {
            // The names come from the runtime class of the context that is passed in, for example
            // an activity.
            className = context.getClass().getName();
            shortClassName = context.getClass().getSimpleName();
        }

        /**
         * Without a context both class names are empty strings.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            className = "";
            shortClassName = "";
        }

        /**
         * The arrays are parallel: entry i is files[i] of type types[i] (an AudioItem.Type name).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Each call starts a new list, so a second expand() discards the tracks of the first.
            state = ExpanderState.RUNNING;
            items = new ArrayList<AudioItem>();
            try {
                // files drives the loop; titles, descriptions and types must be at least as long,
                // or an index exception is thrown.
                for(int i = 0; i < files.length; i++) {
                    // Checked before each entry; a cancel leaves a partial list and state
                    // CANCELLED, so build() gives null.
                    if(isCancelled()) {
                        return this;
                    }
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // not caught here and leaves state RUNNING.
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if(type == AudioItem.Type.RSS_FEED) {
                        // The feed's items are appended in feed order at this point, so they sit
                        // between the tracks from the neighbouring entries.
                        readFeed(files[i]);
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        items.add(builder.build());
                    }
                }
            } catch(IOException | XmlPullParserException e) {
                // One failed feed ends the whole expansion; the tracks already added stay in
                // items, but build() returns null.
                e.printStackTrace();
                failed = true;
                if(!isCancelled()) {
                    state = ExpanderState.FINISHED;
                }
                return this;
            }
            if(!isCancelled()) {
                // The timestamp is set only on success, so a failed or cancelled run keeps the
                // previous value.
                timestamp = System.currentTimeMillis();
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Null after a failed or cancelled expansion. An expander that never expanded gives a
         * playlist without items.
         */
        public Playlist build() {
            // The flags are checked when build() is called, so a cancel after a finished expansion
            // also yields null.
            if(failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // When no id was given, path serves as the id, so isSameAs then compares paths.
            playlist.id = (id != null) ? id : path;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.path = path;
            playlist.className = className;
            playlist.shortClassName = shortClassName;
            // The list is handed over, not copied; a later expand() creates a fresh list and
            // leaves this one alone.
            playlist.items = (items != null) ? items : new ArrayList<AudioItem>();
            playlist.timestamp = timestamp;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                // getResponseCode sends the request; any code outside 200 to 299, including a 3xx
                // that was not followed, becomes an IOException that fails the expansion.
                int code = connection.getResponseCode();
                if((code < 200) || (code > 299)) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                // The finally blocks close the stream and disconnect even when parsing throws.
                InputStream in = connection.getInputStream();
                try {
                    // Namespace-aware, so itunes: elements are told apart by their namespace.
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the XML declaration or the
                    // bytes.
                    parser.setInput(in, null);
                    readRss(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Adds each RSS 2.0 item as a REMOTE_FILE track and takes the channel's author, image,
         * description and link where the feed gives them.
         */
        private void readRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Plain and itunes values are kept apart until the end, so a plain author or image
            // wins over the itunes one in whatever order they appear.
            String channelAuthor = null;
            String channelItunesAuthor = null;
            String channelImage = null;
            String channelItunesImage = null;
            String channelDescription = null;
            String channelLink = null;
            // Non-null while inside an item element; it decides whether a tag belongs to the item
            // or to the channel.
            AudioItem item = null;
            String itemItunesAuthor = null;
            // True inside the channel's plain image block, so its url becomes the channel image
            // while its link and description are not taken as the channel's own.
            boolean inImage = false;
            int event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT) {
                // Checked on every event, so a cancel stops within one tag; tracks already added
                // stay in items.
                if(isCancelled()) {
                    return;
                }
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if(event == XmlPullParser.START_TAG) {
                    if(ITUNES_NAMESPACE.equals(namespace)) {
                        // nextText() reads the element's text and its end tag, so the next() at
                        // the bottom of the loop moves past it.
                        if("author".equals(name)) {
                            if(item != null) {
                                itemItunesAuthor = parser.nextText();
                            } else {
                                channelItunesAuthor = parser.nextText();
                            }
                        } else if("duration".equals(name) && (item != null)) {
                            // Example: "1:02:03" gives 1*3600 + 2*60 + 3 = 3723 seconds.
                            item.durationSeconds = parseDuration(parser.nextText());
                        } else if("image".equals(name) && (item == null)) {
                            // itunes:image carries its URL in the href attribute, not in its text.
                            channelItunesImage = parser.getAttributeValue(null, "href");
                        }
                    } else if("".equals(namespace)) {
                        if("item".equals(name)) {
                            // Each item starts as a REMOTE_FILE with no uri and gets one only from
                            // an enclosure's url attribute; an item without an enclosure is still
                            // added, with a null uri.
                            item = new AudioItem();
                            item.type = AudioItem.Type.REMOTE_FILE;
                            itemItunesAuthor = null;
                        } else if("image".equals(name) && (item == null)) {
                            inImage = true;
                        } else if("url".equals(name) && inImage) {
                            // Only a url element inside the plain image block is read.
                            channelImage = parser.nextText();
                        } else if("enclosure".equals(name) && (item != null)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if("title".equals(name) && (item != null)) {
                            item.title = parser.nextText();
                        } else if("description".equals(name) && !inImage) {
                            if(item != null) {
                                item.description = parser.nextText();
                            } else {
                                channelDescription = parser.nextText();
                            }
                        } else if("pubDate".equals(name) && (item != null)) {
                            item.pubDate = parser.nextText();
                        } else if("author".equals(name)) {
                            if(item != null) {
                                item.author = parser.nextText();
                            } else {
                                channelAuthor = parser.nextText();
                            }
                        } else if("link".equals(name) && (item == null) && !inImage) {
                            channelLink = parser.nextText();
                        }
                    }
                } else if((event == XmlPullParser.END_TAG) && "".equals(namespace)) {
                    if("item".equals(name) && (item != null)) {
                        // The item's plain author, if it has one, takes precedence over its
                        // itunes:author.
                        if(item.author == null) {
                            item.author = itemItunesAuthor;
                        }
                        // An item is added only at its end tag, so an item cut off by a cancel is
                        // dropped.
                        items.add(item);
                        item = null;
                    } else if("image".equals(name)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // Channel values replace the expander's fields only when the feed gave them, so a
            // value set earlier by the caller or by another feed survives a feed that lacks it.
            if(channelAuthor != null) {
                author = channelAuthor;
            } else if(channelItunesAuthor != null) {
                author = channelItunesAuthor;
            }
            if(channelImage != null) {
                imageUrl = channelImage;
            } else if(channelItunesImage != null) {
                imageUrl = channelItunesImage;
            }
            if(channelDescription != null) {
                description = channelDescription;
            }
            if(channelLink != null) {
                link = channelLink;
            }
        }

        /**
         * itunes:duration as seconds, m:ss or h:mm:ss; 0 when it is none of these.
         */
        private static int parseDuration(String text) {
            // Each colon-separated part multiplies the total so far by 60 before it is added, e.g.
            // "3:30" gives 3*60 + 30 = 210.
            int seconds = 0;
            try {
                for(String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch(NumberFormatException e) {
                // An empty or non-numeric part, as in "" or "1:xx", makes the whole duration 0.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. Setting
     * state to CANCELLED makes a load or save stop at its next step.
     */
    public static class PlaylistStore {

        /**
         * save() and load() go from PENDING to RUNNING and then to FINISHED; FAILED marks JSON
         * that cannot be written or read, and an I/O exception thrown from them leaves RUNNING.
         */
        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set from another thread is seen between the steps of save()
         * and load().
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * The playlist's own timestamp: when it was expanded from its feed.
         */
        public long timestamp;

        /**
         * Set by the constructor for saving or replaced by load(); the Playlist(PlaylistStore,
         * Context) constructor reads it directly.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            // Mirrors the playlist's timestamp, as load() also does.
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * A playlist that cannot be written as JSON ends FAILED with an IOException.
         */
        public void save(Context context, String filename) throws IOException {
            // Cancel is checked before encoding, before opening the file and after writing. A
            // cancel before opening leaves the file untouched; one after writing leaves it
            // written, with state CANCELLED.
            if(isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            byte[] data;
            try {
                // The whole playlist is encoded in memory first, so a JSON error fails before the
                // file is opened and any existing file is left as it was.
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch(JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            if(isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if(!isCancelled()) {
                state = StoreState.FINISHED;
            }
        }

        /**
         * FileNotFoundException when there is no such file. A file that is not a saved playlist
         * ends FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if(isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            // An exception here, such as FileNotFoundException, propagates and leaves state
            // RUNNING.
            String text = readText(context.openFileInput(filename));
            if(isCancelled()) {
                return;
            }
            try {
                // JSONException covers text that is not JSON or that lacks timestamp, items or an
                // item's durationSeconds; IllegalArgumentException comes from an enum name that
                // matches no constant.
                playlist = fromJson(new JSONObject(text));
            } catch(JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                return;
            }
            // Reached only after a successful parse, so a failed load keeps the previous playlist
            // and timestamp.
            timestamp = playlist.timestamp;
            if(!isCancelled()) {
                state = StoreState.FINISHED;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // All bytes are gathered before decoding, so a UTF-8 character split across two
                // reads is still decoded whole.
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put removes the key for a null value, so null fields are simply absent
            // from the file.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("path", playlist.path);
            json.put("audioFolder", playlist.audioFolder);
            json.put("source", playlist.source);
            json.put("className", playlist.className);
            json.put("shortClassName", playlist.shortClassName);
            // The timestamp is always written, and fromJson's getLong needs it.
            json.put("timestamp", playlist.timestamp);
            // Enums are stored by name, so a file written before a constant is renamed fails to
            // load afterwards.
            json.put("sortOrder", nameOf(playlist.sortOrder));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            JSONArray items = new JSONArray();
            if(playlist.items != null) {
                for(AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("author", item.author);
                    itemJson.put("source", item.source);
                    itemJson.put("pubDate", item.pubDate);
                    itemJson.put("album", item.album);
                    itemJson.put("artist", item.artist);
                    itemJson.put("year", item.year);
                    itemJson.put("durationSeconds", item.durationSeconds);
                    itemJson.put("type", nameOf(item.type));
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = getString(json, "id");
            playlist.name = getString(json, "name");
            playlist.title = getString(json, "title");
            playlist.author = getString(json, "author");
            playlist.imageUrl = getString(json, "imageUrl");
            playlist.description = getString(json, "description");
            playlist.link = getString(json, "link");
            playlist.path = getString(json, "path");
            playlist.audioFolder = getString(json, "audioFolder");
            playlist.source = getString(json, "source");
            playlist.className = getString(json, "className");
            playlist.shortClassName = getString(json, "shortClassName");
            playlist.timestamp = json.getLong("timestamp");
            playlist.sortOrder = getEnum(json, "sortOrder", SortOrder.class);
            playlist.shuffleMode = getEnum(json, "shuffleMode", ShuffleMode.class);
            playlist.repeatMode = getEnum(json, "repeatMode", RepeatMode.class);
            // A missing items array makes the whole load fail rather than giving an empty list.
            JSONArray items = json.getJSONArray("items");
            // Sized to the array so the list does not have to grow while it is filled.
            playlist.items = new ArrayList<AudioItem>(items.length());
            for(int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = getString(itemJson, "uri");
                item.title = getString(itemJson, "title");
                item.description = getString(itemJson, "description");
                item.author = getString(itemJson, "author");
                item.source = getString(itemJson, "source");
                item.pubDate = getString(itemJson, "pubDate");
                item.album = getString(itemJson, "album");
                item.artist = getString(itemJson, "artist");
                item.year = getString(itemJson, "year");
                item.durationSeconds = itemJson.getInt("durationSeconds");
                item.type = getEnum(itemJson, "type", AudioItem.Type.class);
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        /**
         * Null for a missing key; JSONObject.put drops keys whose value is null.
         */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E getEnum(JSONObject json, String key, Class<E> type)
                throws JSONException {
            // An unknown name makes valueOf throw IllegalArgumentException, which load() catches.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }
}
