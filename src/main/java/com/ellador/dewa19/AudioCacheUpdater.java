package com.ellador.dewa19;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache map other than the active one: SET_DOWNLOADED marks KEY
 * downloaded and cached at PATH in the map of AUDIO_CACHE_FILENAME (loaded when not registered)
 * and saves that map. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 * Started with startForegroundService, so it runs in the foreground (type dataSync).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startDataSyncForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ellador.dewa19.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ellador.dewa19.extra.KEY");
        String path = intent.getStringExtra("com.ellador.dewa19.extra.PATH");
        Intent message;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.putCacheMap(filename, map);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);

            message = new Intent("com.ellador.dewa19.AudioCacheUpdater.broadcast.SAVED");
            message.putExtra("com.ellador.dewa19.extra.PATH", path);
            message.putExtra("com.ellador.dewa19.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.ellador.dewa19.extra.AUTOPLAY", false));
            if (intent.hasExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT")) {
                message.putExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT"));
            }
        } catch (IOException | IllegalArgumentException e) {
            message = new Intent("com.ellador.dewa19.AudioCacheUpdater.broadcast.ERROR");
        }
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.ellador.dewa19.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
