/*
 * An IntentService that reads an AudioItem, an optional asset folder and a RingtoneManager type
 * from its intent extras. It runs setSound on the service's worker thread, one intent at a time,
 * and always answers with exactly one local broadcast. setSound picks the public folder for the
 * type, copies the bytes that openAudio supplies, registers the file in the MediaStore audio table
 * and makes it the system default. openAudio chooses among the app's assets, the AudioService
 * cache and an HTTP download.
 */
package com.ellador.dewa19;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The result is broadcast locally as
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = "com.ellador.dewa19.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ellador.dewa19.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ellador.dewa19.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.ellador.dewa19.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ellador.dewa19.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean success = false;
        // Without an item nothing is copied and the broadcast is ERROR.
        if (item != null) {
            try {
                success = setSound(item, folder, type);
            } catch (Exception e) {
                Log.e(TAG, "Unable to set sound " + item.uri, e);
            }
        }
        Intent resultIntent = new Intent(success ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT too, since a broadcast matches only when
        // each of its categories is in the filter.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Returns false when the MediaStore gives no uri for the copied file; other failures throw.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the folder cannot be created, FileOutputStream
        // throws and onHandleIntent reports ERROR.
        dir.mkdirs();
        // An existing file of the same name in that folder is overwritten by the copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // try-with-resources closes both streams even when a read or write throws.
        try (InputStream in = openAudio(item, folder);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String path = file.getAbsolutePath();
        String name = file.getName();
        // Takes the text after the last dot in lower case, so "Tone.MP3" gives "mp3"; a name
        // without a dot uses the whole name.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three flags is true, the one matching type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // A row left from an earlier copy of the same file is replaced.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows are matched on their DATA path, the same absolute path the insert below stores.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        // Writes the system setting for this type; a SecurityException from it reaches
        // onHandleIntent's catch and is reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * An asset is read from the playlist folder (when set); a remote file from its cached copy
     * when that still exists, otherwise from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetFilename = item.uri;
            // A null or empty folder opens the asset at the root of the assets; folder "a" with
            // uri "b.mp3" opens "a/b.mp3".
            if (folder != null && !"".equals(folder)) {
                assetFilename = folder + "/" + assetFilename;
            }
            return getAssets().open(assetFilename);
        }
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        // Only http and https URLs give an HttpURLConnection; any other scheme throws
        // ClassCastException, which onHandleIntent reports as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        return connection.getInputStream();
    }
}
