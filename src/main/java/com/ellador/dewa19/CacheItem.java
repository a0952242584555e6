/*
 * A mutable record of one cached remote audio file: its key, download status, whether it is
 * cached, its reserved local path and its progress.
 */
package com.ellador.dewa19;

/**
 * One entry of an {@link AudioCacheMap}: a remote audio file, its download status and, once
 * cached, the local file that holds it.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName; // The item's key, its URI
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean cached;
    public String path = ""; // The local file, "" until one is reserved
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies every field, so later changes to either item leave the other as it was.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        status = other.status;
        cached = other.cached;
        path = other.path;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
