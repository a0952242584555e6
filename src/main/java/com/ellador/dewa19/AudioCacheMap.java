package com.ellador.dewa19;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by key (the remote file's URI). Services touch a map from worker threads, so every
 * access to the items is synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared empty map; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    public FileDeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return a copy of the item, or an empty item when the key is unknown
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Sets the item's status, adding the item when missing; statusListener hears only real changes.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Sets the item's cached flag, adding the item when missing. */
    public synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * @return the local file of the item, "" when it has none
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * @return the folder of downloaded audio: this app's folder on external storage
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ellador.dewa19/files/audio_cache").getAbsolutePath();
    }

    /**
     * Picks a new file in {@link #getDirectory()} for the key, named after the URL's last path
     * segment ("show.mp3", then "show-1.mp3", ...) and used by no existing file and no item.
     */
    public synchronized String reservePath(String key) {
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        String directory = getDirectory();
        File file = new File(directory, name);
        for (int count = 1; file.exists() || isPathInUse(file.getAbsolutePath()); ++count) {
            file = new File(directory, base + "-" + count + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Keeps what both maps know, cached entries first: an entry cached in other but not here
     * replaces ours, and entries only in other are added.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                CacheItem ours = items.get(item.fileName);
                if (ours == null || (item.cached && !ours.cached)) {
                    items.put(item.fileName, item);
                }
            }
        }
    }

    /** Writes the items (key, status, cached flag and path) for {@link #readFrom}. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path != null ? item.path : "");
        }
    }

    /** Reads a map written by {@link #writeTo}; it has no listeners. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            CacheItem item = new CacheItem(in.readUTF());
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            map.items.put(item.fileName, item);
        }
        return map;
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
