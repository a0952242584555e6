package com.ellador.dewa19;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME with {@link AudioCacheService#putCacheMap} to that
 * app-private file and broadcasts SAVED or ERROR with FILENAME. Started with
 * startForegroundService, so it runs in the foreground (type dataSync) while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startDataSyncForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
        String result;
        try {
            writeMap(this, filename, AudioCacheService.getCacheMap(filename));
            result = "com.ellador.dewa19.AudioCacheSaver.broadcast.SAVED";
        } catch (IOException e) {
            result = "com.ellador.dewa19.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent message = new Intent(result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.ellador.dewa19.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    /**
     * Writes the map to the app-private file through a temporary file, so a reader never sees a
     * half-written map.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        File target = context.getFileStreamPath(filename);
        if (!context.getFileStreamPath(tempName).renameTo(target)) {
            throw new IOException("Unable to replace " + target);
        }
    }

    /**
     * Enters the foreground with a small notification on the "audio_cache" channel that
     * AudioCacheService creates; the service leaves the foreground when it is destroyed.
     */
    static void startDataSyncForeground(Service service, int notificationId) {
        Notification note = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(notificationId, note);
        }
    }
}
