package com.ellador.dewa19;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME from app-private storage, registers the map with
 * {@link AudioCacheService#putCacheMap} under that name, and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, readMap(this, filename));
            result = "com.ellador.dewa19.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.ellador.dewa19.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this version does not know
            result = "com.ellador.dewa19.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent message = new Intent(result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.ellador.dewa19.extra.FILENAME", filename);
        message.putExtra("com.ellador.dewa19.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ellador.dewa19.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    /**
     * Reads the map saved in the app-private file.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
