package com.ellador.dewa19;

/**
 * Access to the items of the active audio cache map, implemented by {@link AudioCacheService}.
 */
public interface AudioCacheControl {
    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean flag);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    void setDownloadProgress(String key, int progress);

    boolean isCached(String key);

    String getCachePath(String key);
}
