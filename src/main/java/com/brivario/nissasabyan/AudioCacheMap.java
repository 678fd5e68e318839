/*
 * Keeps CacheItem records keyed by source URI in an access-ordered LinkedHashMap bounded by
 * maxSize, and persists them as a JSON array. Setters go through track(), which creates a missing
 * item and inserts it with put(). put() evicts the oldest unpinned items, and deleteFile() removes
 * their files and reports to deleteListener. read() and write() round-trip the five item fields in
 * iteration order, so a reloaded map keeps the same recency order. statusListener is called from
 * setState while the map's lock is held.
 */
package com.brivario.nissasabyan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Cache items by source URI, least recently used first. Past maxSize, the least recently used
 * unpinned items are dropped and their files deleted. The map is used from the main thread and
 * from the services' worker threads, so every access holds its lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * With maxSize 0, each put evicts every other unpinned item, keeping only pinned ones and the
     * item just added; its deleteListener is null, so those deletions go unreported.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Called inside setState while the lock is held, so it runs on whichever thread changed the
     * state.
     */
    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Item count above which put() evicts; pinned items are never evicted, so the map can stay
     * above it when older items are all pinned.
     */
    private final int maxSize;

    // Access order: every get moves the item to the end.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so unlike the lookups below this leaves the
     * eviction order unchanged.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // items.get counts as a use in access order, so merely checking an item moves it to the
        // newest end, away from eviction.
        CacheItem item = items.get(key);

        return item != null && item.pinned;
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);

        // An untracked key reports READY, the same state a new CacheItem starts in, so state alone
        // does not tell untracked from not started.
        return item != null ? item.state : CacheItem.State.READY;
    }

    public synchronized void setState(String key, CacheItem.State newState) {
        // track() adds the key if missing, so setting a state can evict other unpinned items; the
        // listener is told only after the state is stored.
        track(key).state = newState;

        if (statusListener != null) {
            statusListener.onStatusChanged(key, newState);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        track(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.State newState) {
        // Progress is stored before setState fires the listener, so a listener reading the item
        // sees the new progress; the nested call reuses the lock this thread already holds.
        track(key).progress = progress;
        setState(key, newState);
    }

    /**
     * Returns a copy, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);

        // Untracked keys give an empty path, the same as CacheItem's default.
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        track(key).filePath = path;
    }

    public synchronized String getSourceUrl(String path) {
        // Linear scan returning the first item whose filePath equals path; values() iteration does
        // not change the access order. Passing an empty path matches the first item with no file.
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path)) {
                return item.key;
            }
        }

        return "";
    }

    /**
     * Stands in for the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String getTempPath(String key) {
        // nameUUIDFromBytes derives a name-based UUID from the key's UTF-8 bytes, so one URI
        // always yields the same file name under getDirectory().
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();

        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds copies of the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together and two maps merging into each other at once cannot deadlock.
        List<CacheItem> otherItems = other.copyItems();

        synchronized (this) {
            for (CacheItem item : otherItems) {
                if (!items.containsKey(item.key)) {
                    // Items arrive oldest first, so they land after this map's own items; put()
                    // may evict this map's oldest unpinned ones to make room.
                    put(item);
                }
            }
        }
    }

    /**
     * Reads a map written by write(); a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(File file, int maxSize) throws IOException {
        // The whole file is read into memory, and the stream is closed before any JSON parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }

        // put() trims to maxSize as items are added in file order, oldest first, so the newest
        // entries survive; with a null deleteListener those evictions delete files unreported.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);

        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));

                item.filePath = object.getString("filePath");
                // valueOf throws IllegalArgumentException for an unknown state name, which the
                // catch below turns into an IOException just like malformed JSON.
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                item.pinned = object.getBoolean("pinned");

                map.put(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }

        return map;
    }

    /**
     * Writes the items as a JSON array, least recently used first.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();

        try {
            // copyItems() takes a snapshot under the lock, so the file output below runs without
            // holding it.
            for (CacheItem item : copyItems()) {
                JSONObject object = new JSONObject();

                object.put("key", item.key);
                object.put("filePath", item.filePath);
                object.put("state", item.state.name());
                object.put("progress", item.progress);
                object.put("pinned", item.pinned);

                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // Replaces any existing content of the file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Copies let callers serialize or merge without holding this lock, and later changes to the
     * map do not show through them.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();

        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }

        return copies;
    }

    /**
     * Callers hold the lock; a missing key gets a new READY item inserted through put(), which may
     * evict others.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }

        return item;
    }

    private void put(CacheItem item) {
        // Putting an existing key replaces its value and, in access order, moves it to the newest
        // end.
        items.put(item.key, item);

        // The item just added is the most recently used, so it is never the one dropped.
        Iterator<CacheItem> iterator = items.values().iterator();

        // Walks from oldest to newest, removing unpinned items until the size fits or the walk
        // ends. Example: maxSize 2 holding pinned A and unpinned B, then C is added; size 3, A is
        // skipped, B is removed and its file deleted, leaving A and C.
        while (items.size() > maxSize && iterator.hasNext()) {
            CacheItem eldest = iterator.next();

            if (!eldest.pinned && eldest != item) {
                iterator.remove();
                deleteFile(eldest);
            }
        }
    }

    private void deleteFile(CacheItem item) {
        File file = new File(item.filePath);

        // An item with no path, or whose file is already gone, is dropped without a callback; the
        // listener hears only of attempted deletions, with delete()'s result.
        if (item.filePath.length() > 0 && file.exists()) {
            boolean success = file.delete();

            if (deleteListener != null) {
                deleteListener.onDeleteResult(item.key, item.filePath, success);
            }
        }
    }
}
