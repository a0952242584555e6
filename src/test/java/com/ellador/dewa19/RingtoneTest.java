/*
 * Drives the app through a scripted host to set tracks as the default ringtone, notification or
 * alarm sound, then reads back the system settings and the host's media store. Each test starts a
 * fresh install and feeds it comma-separated actions. The first sound action must pass the
 * write-settings screen and then the storage request, and later actions reuse those grants.
 * assertSound ties a setting to its row, its copied file and its flags, and kill ends the process
 * after each test.
 */
package com.ellador.dewa19;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issue 7: a track set as ringtone, notification or alarm sound, and the permission flow before it, answered
 * through the host's phone (fresh install: no grants) and kept in its media store.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Relative path resolved against the working directory; asset file names are appended to it to
     * read the source bytes.
     */
    private static final String ASSETS = "src/main/assets/Audio470167/playlist_899216_636870_470167/";
    /** The first sound action on a fresh install: the write-settings screen, then the storage request. */
    private static final String GRANTED = ",tap:button1,allow,allow";

    private AppHost host;

    /** Ends the app's process, so no service or playlist is left to the next test. */
    @After
    public void kill() throws Exception {
        if (host != null) {
            host.kill();
        }
    }

    /** Launches the app on a fresh install and performs the host's actions, given as in -Dactions. */
    private void launch(String actions) throws Exception {
        host = new AppHost().launch(null);
        act(actions);
    }

    private void act(String actions) throws Exception {
        // Actions run in order and the first exception stops the rest, so an action itself can
        // never contain a comma.
        for (String action : actions.split(",")) {
            host.act(action);
        }
    }

    /**
     * Null when the setting was never written, which the tests read as no sound set.
     */
    private String setting(String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    /** The default sound `name` is a media store row of the copied file in `folder`, flagged `flag`. */
    private void assertSound(String name, String asset, String folder, String flag) throws Exception {
        // The setting's value is a content URI, and that URI keys the host's media store rows.
        ContentValues row = host.mediaStore.get(Uri.parse(setting(name)));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder of its kind, for example the ringtones
        // folder for RINGTONE.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get(ASSETS + asset)), Files.readAllBytes(file.toPath()));
        assertTrue(row.getAsBoolean(flag));
        // Counting every column whose value is Boolean.TRUE must give exactly one, so a ringtone
        // row is not also marked as a notification or alarm.
        assertEquals(1, row.valueSet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).count());
    }

    @Test
    public void ringtoneAfterBothGrantsThenAgainAtOnce() throws Exception {
        launch("context:row:0:Set as ringtone");
        assertTrue(host.screen().contains("dialog:\n  #message: Permission to change system settings is needed"));
        host.act("tap:button1");
        // The positive button opens the system screen for this package's write-settings grant.
        assertTrue(host.screen().contains("started activity: android.settings.action.MANAGE_WRITE_SETTINGS package:com.ellador.dewa19\n"));
        host.act("allow");
        assertTrue(host.screen().contains("started activity: android.content.pm.action.REQUEST_PERMISSIONS"));
        host.act("allow");
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
        // Setting it again replaces the earlier row of the same file.
        host.act("context:row:0:Set as ringtone");
        // One row after the second set shows the earlier row was replaced rather than a second one
        // added; no prompt comes this time because both grants are held.
        assertEquals(1, host.mediaStore.size());
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundFromAssetTracks() throws Exception {
        // GRANTED starts with a comma so it chains onto the first action; the alarm action
        // afterwards runs without prompts.
        launch("context:row:1:Set as notification sound" + GRANTED + ",context:row:0:Set as alarm sound");
        assertSound(Settings.System.NOTIFICATION_SOUND, "evening_tone.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION);
        assertSound(Settings.System.ALARM_ALERT, "morning_tone.wav", Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM);
        assertNull(setting(Settings.System.RINGTONE));
    }

    @Test
    public void refusingTheWriteSettingsGrantDropsTheAction() throws Exception {
        launch("context:row:0:Set as alarm sound");
        // Three refusals: the dialog's negative button, back on the dialog, and the positive
        // button followed by denying on the settings screen.
        for (String refusal : new String[]{"tap:button2", "back", "tap:button1,deny"}) {
            act(refusal);
            assertNull(AppHost.dialog());
            assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
            // Granted later in the system's settings, the screen's result does not bring the action back.
            host.writeSettings(AppOpsManager.MODE_ALLOWED);
            ((Audio470167) host.activity).onActivityResult(50, Activity.RESULT_OK, null);
            // Lets work posted by the result run before the setting is read.
            host.settle();
            assertNull(setting(Settings.System.ALARM_ALERT));
            host.writeSettings(AppOpsManager.MODE_DEFAULT);
            // Reopens the dialog for the next refusal; after the last pass it is left unanswered.
            act("context:row:0:Set as alarm sound");
        }
        assertTrue(host.mediaStore.isEmpty());
    }

    @Test
    public void storageRefusedBeforeShowsTheRationaleThenAsks() throws Exception {
        launch("context:row:0:Set as ringtone,tap:button1,allow,deny");
        assertNull(setting(Settings.System.RINGTONE));
        assertTrue(host.mediaStore.isEmpty());
        // Write settings is still held, so the retry goes straight to storage, and because storage
        // was denied before, a rationale dialog comes first.
        host.act("context:row:0:Set as ringtone");
        assertTrue(host.screen().contains("dialog:\n  #message: Storage access is needed"));
        host.act("tap:button1");
        host.act("allow");
        assertSound(Settings.System.RINGTONE, "morning_tone.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyAreRefused() throws Exception {
        launch("context:row:2:Set as ringtone" + GRANTED);
        assertTrue(host.screen().contains("toast: A live stream can't be set as the ringtone\n"));
        // With storage unmounted the notification action fails with a toast and writes no row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.act("context:row:0:Set as notification sound");
        assertTrue(host.screen().contains("toast: Unable to set the notification sound: no external storage\n"));
        assertTrue(host.mediaStore.isEmpty());
        // With no phone type the ringtone item is missing from the context menu, so the host
        // rejects the action.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> host.act("context:row:0:Set as ringtone"));
        assertEquals("no menu item Set as ringtone", missing.getMessage());
    }
}
