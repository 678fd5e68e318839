/*
 * Mutable record of one cached source: file path, download state, progress and pin flag; a new
 * item starts READY, with an empty path, zero progress and unpinned.
 */
package com.brivario.nissasabyan;

public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The source URI. */
    public String key;
    public String filePath = "";
    public State state = State.READY;
    public int progress;
    public boolean pinned;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * AudioCacheMap hands out copies made here, so its callers do not share its stored items.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        filePath = other.filePath;
        state = other.state;
        progress = other.progress;
        pinned = other.pinned;
    }

    /**
     * The empty key marks an untracked item returned by AudioCacheMap.getItem.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
