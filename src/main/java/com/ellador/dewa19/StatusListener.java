/*
 * Callback that receives an item's key together with its new cache status.
 */
package com.ellador.dewa19;

/**
 * Told when the status of an {@link AudioCacheMap} item changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
