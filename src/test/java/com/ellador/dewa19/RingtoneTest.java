package com.ellador.dewa19;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 7: a track set as ringtone, notification or alarm sound, and the permission flow before it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String ASSETS = "src/main/assets/Audio470167/playlist_899216_636870_470167/";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The rows of the media store stand-in, by their uri. */
    private final Map<Uri, ContentValues> rows = new HashMap<>();
    private AppHost host;

    /** The device's media store, which Robolectric lacks: it keeps inserted rows and deletes by path. */
    @Before
    public void mediaStore() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
                rows.put(row, values);
                return row;
            }

            @Override
            public int delete(Uri uri, String where, String[] args) {
                int before = rows.size();
                rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
                return before - rows.size();
            }

            @Override
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public int update(Uri uri, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
    }

    /** Ends the app's process, so no service or playlist is left to the next test. */
    @After
    public void kill() throws Exception {
        if (host != null) {
            host.kill();
        }
    }

    private void grants(boolean writeSettings, boolean storage) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(app).grantPermissions(STORAGE);
        }
    }

    /** A device with external storage mounted and the given grants. */
    private AppHost launch(boolean writeSettings, boolean storage) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grants(writeSettings, storage);
        return host = new AppHost().launch(null);
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    /** The default sound `name` is a media store row of the copied file in `folder`, flagged `flag`. */
    private void assertSound(String name, String asset, String folder, String flag) throws Exception {
        ContentValues row = rows.get(Uri.parse(setting(name)));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get(ASSETS + asset)), Files.readAllBytes(file.toPath()));
        assertTrue(row.getAsBoolean(flag));
        assertEquals(1, row.valueSet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).count());
    }

    @Test
    public void ringtoneFromAnAssetTrack() throws Exception {
        launch(true, true).act("context:row:0:Set as ringtone");
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
        // Setting it again replaces the earlier row of the same file.
        host.act("context:row:0:Set as ringtone");
        assertEquals(1, rows.size());
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundFromAssetTracks() throws Exception {
        launch(true, true).act("context:row:1:Set as notification sound");
        host.act("context:row:0:Set as alarm sound");
        assertSound(Settings.System.NOTIFICATION_SOUND, "evening_tone.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION);
        assertSound(Settings.System.ALARM_ALERT, "morning_tone.wav", Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM);
        assertNull(setting(Settings.System.RINGTONE));
    }

    @Test
    public void writeSettingsGrantIsAskedFirst() throws Exception {
        launch(false, true).act("context:row:0:Set as ringtone");
        assertTrue(host.screen().contains("dialog:\n  #message: Permission to change system settings is needed"));
        host.act("tap:button1");
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.ellador.dewa19", asked.intent.getDataString());
        assertEquals(50, asked.requestCode);
        // The user grants it on the system screen and comes back; that screen sets no result.
        grants(true, true);
        shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void refusingTheWriteSettingsDialogDropsTheAction() throws Exception {
        launch(false, true);
        for (String refusal : new String[]{"tap:button2", "back"}) {
            grants(false, true);
            host.act("context:row:0:Set as alarm sound");
            host.act(refusal);
            assertNull(AppHost.dialog());
            assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
            // A later grant does not bring the dropped action back.
            grants(true, true);
            ((Audio470167) host.activity).onActivityResult(50, Activity.RESULT_OK, null);
            host.settle();
            assertNull(setting(Settings.System.ALARM_ALERT));
        }
        assertTrue(rows.isEmpty());
    }

    @Test
    public void storageRefusedBeforeShowsTheRationaleThenAsks() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        launch(true, false);
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            host.act("context:row:0:Set as ringtone");
            assertTrue(host.screen().contains("dialog:\n  #message: Storage access is needed"));
            host.act("tap:button1");
            ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
            if (result == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(STORAGE);
            }
            // The system's permission screen answers through the activity's results, as Android does.
            shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
            host.settle();
            if (result == PackageManager.PERMISSION_DENIED) {
                assertNull(setting(Settings.System.RINGTONE));
                assertTrue(rows.isEmpty());
            }
        }
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyAreRefused() throws Exception {
        launch(true, true).act("context:row:2:Set as ringtone");
        assertTrue(host.screen().contains("toast: A live stream can't be set as the ringtone\n"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.act("context:row:0:Set as notification sound");
        assertTrue(host.screen().contains("toast: Unable to set the notification sound: no external storage\n"));
        assertTrue(rows.isEmpty());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> host.act("context:row:0:Set as ringtone"));
        assertEquals("no menu item Set as ringtone", missing.getMessage());
    }
}
