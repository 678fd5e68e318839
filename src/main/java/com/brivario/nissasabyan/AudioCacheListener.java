/*
 * Callback that AudioCacheMap.setState fires with the item key and its new state.
 */
package com.brivario.nissasabyan;

public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State newState);
    }
}
