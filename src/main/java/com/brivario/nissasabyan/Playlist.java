/*
 * Holds a playlist's fields and its AudioItem list, and builds one in two ways. PlaylistLoader
 * parses a JSON file from internal storage into a new Playlist, or writes its own playlist back
 * with a fresh timestamp; it tracks that work in a WorkState that moves from PENDING to RUNNING
 * and ends in DONE or FAILED. PlaylistExpander gathers items from parallel string arrays through
 * addTracks and copies them, with its metadata fields, into a new Playlist on build. Both check a
 * volatile cancel flag between items, so a cancel from another thread cuts the item loop short
 * while the work still ends DONE.
 */
package com.brivario.nissasabyan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it as JSON in the app's internal
 * storage; PlaylistExpander builds it from resource arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public String author;
    public String source;
    public List<AudioItem> items = new ArrayList<>();

    /**
     * Shared by both builders; volatile fields let another thread poll isRunning or isPending
     * while the work runs.
     */
    private enum WorkState { PENDING, RUNNING, DONE, FAILED }

    public static class PlaylistLoader {
        public enum LoaderCancelMode { NONE, CANCELLED }

        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** When the file was saved, in milliseconds. */
        public long timestamp;

        private volatile WorkState state = WorkState.PENDING;
        /**
         * Null until a load succeeds, unless the constructor was given a playlist; createPlaylist
         * hands this back.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = WorkState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8192-byte chunks; the loop ends when read
                // returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // The timestamp and the items array are required, so a file lacking either throws
                // JSONException and ends as an IOException; the other fields fall back to null.
                // Timestamp is set before the items are read, so it can change even when the load
                // then fails.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.source = json.optString("source", null);
                JSONArray items = json.getJSONArray("items");
                // A cancel stops reading items, yet the partial list still replaces the playlist
                // and the state becomes DONE.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                playlist = loaded;
                state = WorkState.DONE;
            } catch (JSONException e) {
                state = WorkState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = WorkState.FAILED;
                throw e;
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = WorkState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // Android's JSONObject.put drops the key for a null value, so a null field is left
                // out and load's null fallback restores it.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("source", playlist.source);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("path", audioItem.path);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("trackType", audioItem.trackType);
                    items.put(item);
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // DONE is set before the stream closes; an IOException from close still lands in
                // the catch below and turns it to FAILED.
                state = WorkState.DONE;
            } catch (JSONException e) {
                state = WorkState.FAILED;
                throw new IOException("Unable to write playlist file: " + filename, e);
            } catch (IOException e) {
                state = WorkState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return state == WorkState.FAILED;
        }

        public boolean isRunning() {
            return state == WorkState.RUNNING;
        }

        public boolean isPending() {
            return state == WorkState.PENDING;
        }
    }

    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String category;
        public String author;
        public String source;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile WorkState state = WorkState.PENDING;
        /**
         * Only cancel sets this; nothing clears it, so a cancelled expander skips every later
         * addTracks loop.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One item a file; titles, descriptions and track types are taken at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = WorkState.RUNNING;
            // Appends to items already added, so several calls build one list; a cancel stops the
            // loop but the state still ends DONE.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            state = WorkState.DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.author = author;
            playlist.source = source;
            // Copies into the new playlist's own list, so later addTracks calls don't change a
            // playlist already built; build can be called again.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isRunning() {
            return state == WorkState.RUNNING;
        }

        public boolean isPending() {
            return state == WorkState.PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String at(String[] values, int index) {
            // An absent or shorter array gives "" instead of failing: with three files and two
            // titles, the third item's title is "".
            return values != null && index < values.length ? values[index] : "";
        }
    }
}
