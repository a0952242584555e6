/*
 * Checks playback through the launched screen: taps, menu items and waits go to AppHost as action
 * strings, and the resulting screen text is matched alongside the AudioService's state, position
 * and foreground status. The first row is a two-second tone and row 2 is a radio stream, so waits
 * of about 2100 ms run a tone to its end. Only the test that needs a local HTTP proxy starts one,
 * and teardown clears its properties.
 */
package com.ellador.dewa19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The trailing space lets a seek position be appended, as in PLAYING + "1500/2000".
     */
    private static final String PLAYING = "button: pause, seek bar enabled ";
    /**
     * Both clocks at zero, as the screen shows them with nothing playing.
     */
    private static final String IDLE = "#time_current: 0:00\n  #time_total: 0:00";
    private AppHost host;
    private HttpServer server;

    @After
    public void end() throws Exception {
        if (host != null) {
            host.kill();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Launches the host on first use, then runs the actions in order and settles before reading
     * the screen, so every call sees the finished result of its actions.
     */
    private String act(String... actions) throws Exception {
        if (host == null) {
            host = new AppHost().launch(null);
        }
        for (String action : actions) {
            host.act(action);
        }
        host.settle();
        return host.screen();
    }

    private static void has(String screen, String... parts) {
        for (String part : parts) {
            // The message holds the whole screen, so a failure shows what was displayed instead.
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private int serviceIndex() {
        return service().getPlaylist().getCurrentIndex();
    }

    /** The service takes another screen's playlist. */
    private void playOtherPlaylist() {
        // An id different from the screen's playlist makes the service's playlist count as another
        // screen's.
        Playlist other = new Playlist();
        other.id = "other";
        service().setPlaylist(other);
    }

    /** The row the list shows as current: bold. */
    private boolean current(int row) {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        // Idling 20 ms lets pending list redraws run before the title style is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        TextView title = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** An indicator in the active color, the play button's. */
    private boolean active(int indicator) {
        ImageView play = host.activity.findViewById(R.id.play);
        return ((ImageView) host.activity.findViewById(indicator)).getColorFilter().equals(play.getColorFilter());
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        has(act("tap:row:0"), "#track_title: Morning Tone", "#time_total: 0:02", PLAYING);
        assertTrue(current(0));
        assertFalse(current(1));
        assertEquals(AudioService.State.Playing, service().getState());
        var notification = shadowOf(service()).getLastForegroundNotification();
        assertFalse(shadowOf(service()).isForegroundStopped());
        // The notification's tap intent must mark itself as coming from the notification.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service().getForegroundServiceType());
        // Morning Tone lasts two seconds, so after 1100 ms the clock reads 0:01.
        has(act("wait:1100"), "#time_current: 0:01", PLAYING);
    }

    @Test
    public void playPausesAndResumesTheCurrentTrack() throws Exception {
        has(act("tap:play"), "#track_title: Morning Tone", PLAYING);
        has(act("wait:1200", "tap:pause"), "#time_current: 0:01", "button: play");
        // While paused, the service gives up the foreground and the position must not move;
        // resuming is checked to within 100 ms of it.
        int paused = service().getCurrentPosition();
        assertTrue(shadowOf(service()).isForegroundStopped());
        // The paused clock is hidden 600 ms later and shown again after another 500 ms.
        assertFalse(act("wait:600").contains("#time_current"));
        has(act("wait:500"), "#time_current: 0:01");
        has(act("tap:play"), PLAYING);
        assertEquals(paused, service().getCurrentPosition(), 100);
        // After a stop, play starts the selected row from 0:00 instead of resuming.
        has(act("tap:row:1", "menu:stop", "tap:play"), "#track_title: Evening Tone", "#time_current: 0:00", PLAYING);
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrTheSelection() throws Exception {
        has(act("tap:row:0", "tap:next"), "#track_title: Evening Tone", PLAYING);
        assertEquals(1, serviceIndex());
        has(act("tap:prev"), "#track_title: Morning Tone");
        assertEquals(0, serviceIndex());
        // Once the service holds another playlist, next moves only the list's selection to row 1
        // and leaves the service's track alone.
        playOtherPlaylist();
        act("tap:next");
        assertTrue(current(1));
        assertEquals("Morning Tone", service().getCurrentItem().title);
        // No playlist loaded (yet).
        ReflectionHelpers.setField(host.activity, "playlist", null);
        has(act("tap:prev"), "toast: No playlist is loaded");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        // Seeking to 1500 of 2000 ms shows 0:01 and a bar at 1500/2000.
        has(act("tap:row:0", "seek:1500"), "#time_current: 0:01", PLAYING + "1500/2000");
        assertEquals(1500, service().getCurrentPosition(), 100);
    }

    @Test
    public void shuffleAndRepeatFollowTheirButtonsAndMenuAndPersist() throws Exception {
        has(act("tap:row:0", "tap:indicator_shuffle"), "toast: Shuffle is on", "[x] Shuffle on");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertTrue(active(R.id.indicator_shuffle));
        has(act("tap:indicator_repeat"), "toast: Repeating the current track", "[x] Repeat one track");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        has(act("menu:repeat_mode_all"), "[x] Repeat all tracks");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // After a relaunch both modes come back from storage into the menu, the service and the
        // indicators.
        has(act("relaunch", "tap:row:0"), "[x] Shuffle on", "[x] Repeat all tracks");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertTrue(active(R.id.indicator_shuffle) && active(R.id.indicator_repeat));
        has(act("menu:shuffle_mode_off", "menu:repeat_mode_off"), "[x] Shuffle off", "[x] Repeat off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertFalse(active(R.id.indicator_shuffle) || active(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheMenuGoesIdle() throws Exception {
        String screen = act("tap:row:0", "wait:1100", "menu:stop");
        has(screen, IDLE, "button: play, seek bar enabled 0/");
        assertFalse(screen, screen.contains("#track_title"));
        assertTrue(service().isStopped());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() throws Exception {
        // The shipped stream served locally, so that it plays; the feed is not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Repeat single: after 2100 ms the tone has ended and restarted at index 0, less than 500
        // ms in.
        act("menu:repeat_mode_single", "tap:row:0", "wait:2100");
        assertEquals(0, serviceIndex());
        assertTrue(service().isPlaying() && service().getCurrentPosition() < 500);
        // Repeat off: the end of row 0 advances to row 1.
        has(act("menu:repeat_mode_off", "wait:2100"), "#track_title: Evening Tone", PLAYING);
        assertTrue(current(1));
        // At the last row with repeat off, the end stops the service and keeps index 2.
        has(act("tap:row:2", "wait:2100"), IDLE, "button: play");
        assertTrue(service().isStopped());
        assertEquals(2, serviceIndex());
        // Repeat all wraps from the last row back to index 0.
        has(act("menu:repeat_mode_all", "tap:row:2", "wait:2100"), "#track_title: Morning Tone", PLAYING);
        assertEquals(0, serviceIndex());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRowsTrack() throws Exception {
        String send = "started activity: android.intent.action.SEND Listening to ";
        // The menu shares the current track, the row's context menu shares that row even while
        // another plays, and after a stop the menu shares the selected row.
        has(act("tap:row:0", "menu:share"), send + "Morning Tone\n");
        has(act("context:row:2:Share"), send + "Example Radio (radio.example.com) http://radio.example.com:8000/live\n");
        has(act("tap:row:1", "menu:stop", "menu:share"), send + "Evening Tone\n");
    }

    @Test
    public void autoPlayTrackPlaysAndComingBackShowsTheService() throws Exception {
        // Launched with AutoPlayTrack 0, the screen starts the first track at once.
        host = new AppHost().launch(new Intent().putExtra("AutoPlayTrack", 0));
        has(host.screen(), "#track_title: Morning Tone", PLAYING);
        // Pausing the activity saves the current track, player state and list index to its
        // preferences.
        host.controller.pause();
        var prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(0, prefs.getInt("listIndex", -1));
        host.controller.stop();
        // With the activity stopped, playback goes on for 2100 ms and reaches Evening Tone, which
        // the restarted screen must show.
        act("wait:2100");
        host.controller.restart().start().resume();
        has(act(), "#track_title: Evening Tone", PLAYING);
        assertTrue(current(1));
        // A restart while paused keeps the track and the play button.
        has(act("tap:pause", "restart"), "#track_title: Evening Tone", "button: play");
    }

    @Test
    public void aPlayerErrorShowsAsTheTitleAndGoesIdle() throws Exception {
        // Tapping row 2 after row 0 ends in the player's error text as the title and an idle,
        // stopped service.
        String screen = act("tap:row:0", "tap:row:2", "wait:10");
        has(screen, "#track_title: Unable to play this track", IDLE, "button: play, seek bar enabled 0/");
        assertTrue(service().isStopped());
    }

    @Test
    public void theServiceBroadcastsTheStatesTheScreenReactsTo() throws Exception {
        act();
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.ellador.dewa19.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(29) drops "com.ellador.dewa19.broadcast."; the value of the intent's
                // first extra is appended, so each broadcast is expected to carry one extra.
                seen.add(intent.getAction().substring(29) + " " + intent.getExtras().get(intent.getExtras().keySet().iterator().next()));
            }
        }, filter);
        act("tap:row:0", "seek:500", "tap:pause", "tap:play", "tap:row:2", "wait:10");
        // The radio row's failure is reported as STATE_CHANGED Stopped followed by ERROR, after
        // its own Preparing and Playing.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Morning Tone", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
                "POSITION_CHANGED 500", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Example Radio", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
                "STATE_CHANGED Stopped", "ERROR Unable to play this track"), seen);
        // Broadcasts for another playlist leave the controls alone.
        act("tap:row:0");
        playOtherPlaylist();
        // A pause sent while the service holds another playlist pauses it, yet the screen keeps
        // showing PLAYING.
        host.activity.startService(new Intent(service().getPauseAction(), null, host.activity, AudioService.class));
        has(act(), PLAYING);
        assertTrue(service().isPaused());
    }
}
