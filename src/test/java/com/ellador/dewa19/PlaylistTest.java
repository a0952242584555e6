/*
 * Runs the playlist manager's load, expand, save, refresh and cancel jobs through the launched
 * screen and checks the broadcasts it sends, the saved JSON file, its stored status and the listed
 * rows. A local HTTP proxy serves one podcast feed whose first episode title the tests can change,
 * and two latches can hold a feed request open so a cancel arrives mid-expansion. The last two
 * tests drive Playlist directly: index advancing under shuffle and repeat modes, and expansion of
 * a feed, a failing feed and an asset.
 */
package com.ellador.dewa19;

import static com.ellador.dewa19.Playlist.AdvanceMode.AUTOMATIC;
import static com.ellador.dewa19.Playlist.AdvanceMode.MANUAL;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager's jobs as the screen runs them, with the shipped feed served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistTest {
    private static final String PREFIX = Audio470167_PlaylistManager.getActionPrefix();
    private final List<String> trace = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the test thread changes it while server threads read it.
     */
    private volatile String episode = "Episode One";
    private volatile int feedHits;
    /**
     * Both null by default; when set, the handler opens reached on a feed request and waits for
     * release before answering.
     */
    private volatile CountDownLatch reached, release;
    private AppHost host = new AppHost();

    @Before
    public void serve() throws Exception {
        // No receivers left of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "x".getBytes(UTF_8);
            int code = 404;
            // Through the proxy the request URI is the absolute URL, so only the feed URL gets
            // 200; everything else gets 404 with a one-byte body.
            if (ex.getRequestURI().toString().equals("http://podcast.example.com/feed.xml")) {
                feedHits++;
                if (release != null) {
                    reached.countDown();
                    try {
                        // Waits at most 20 seconds so a test that never releases cannot hang the
                        // server thread.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                code = 200;
                // The one item with an enclosure becomes Episode One; the item without audio is
                // expected to be dropped, and the plain title wins over itunes:title.
                body = ("<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel><title>Podcast</title>"
                        + "<item><title>" + episode + "</title><itunes:title>Other</itunes:title><description> Told. </description>"
                        + "<enclosure url='http://podcast.example.com/1.mp3' type='audio/mpeg'/></item>"
                        + "<item><title>No audio</title></item></channel></rss>").getBytes(UTF_8);
            }
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(Audio470167_PlaylistManager.EXTRA_STATUS);
                // PREFIX.length() + 10 also cuts "broadcast.", leaving entries such as
                // PLAYLIST_NOT_LOADED NOT_FOUND, with the status extra when present.
                trace.add(i.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void end() throws Exception {
        // Releasing here frees a handler still waiting if the test failed before it did.
        if (release != null) {
            release.countDown();
        }
        if (host.activity != null) {
            host.kill();
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private File file() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio470167_playlist.json");
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), UTF_8));
    }

    private void assertTrace(String expected) {
        assertEquals(expected, trace.toString());
        trace.clear();
    }

    private PlaylistManagerStatus status() {
        return Audio470167_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private void assertListed(String... titles) {
        String screen = host.screen();
        for (String t : titles) {
            assertTrue(screen, screen.contains("#row_title: " + t + "\n"));
        }
    }

    private MenuItem refresh() {
        MenuItem item = host.menu().findItem(R.id.refresh);
        host.activity.onOptionsItemSelected(item);
        // The action view is the progress indicator; it must be present right after the refresh is
        // chosen.
        assertNotNull("progress indicator", item.getActionView());
        return item;
    }

    private void startManager(String action) {
        host.activity.startService(new Intent(PREFIX + "action." + action, null, host.activity, Audio470167_PlaylistManager.class));
    }

    @Test
    public void firstStartExpandsTheShippedPlaylistAndSavesIt() throws Exception {
        host.launch(null);
        // With no saved file, startup reports NOT_FOUND, expands the shipped playlist of four rows
        // and saves it.
        assertTrace("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
        assertListed("Morning Tone", "Evening Tone", "Example Radio", "Episode One");
        assertEquals(4, saved().getJSONArray("tracks").length());
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    @Test
    public void nextStartLoadsAFreshFileKeepingItsExpansionTimeAndExpandsAStaleOne() throws Exception {
        host.launch(null);
        long expanded = saved().getLong("expansionTime");
        host.kill();
        trace.clear();
        host.launch(null);
        // A second start loads the fresh file without expanding, so the feed was fetched only
        // once, and the later saves keep the stored expansionTime.
        assertTrace("[PLAYLIST_LOADED, PLAYLIST_SAVED]");
        assertListed("Morning Tone", "Episode One");
        assertEquals(1, feedHits);
        host.kill();
        assertEquals("kept through the load and two saves", expanded, saved().getLong("expansionTime"));

        // Moving expansionTime back 25 hours, 90000000 ms, makes the file stale, so the next start
        // expands again and fetches the feed a second time.
        Files.write(file().toPath(), saved().put("expansionTime", expanded - 25 * 3600000L).toString().getBytes(UTF_8));
        trace.clear();
        host.launch(null);
        assertTrace("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
        assertEquals(2, feedHits);
        assertTrue(saved().getLong("expansionTime") >= expanded);
    }

    @Test
    public void refreshShowsItsIndicatorWhileExpandingAndRedrawsTheList() throws Exception {
        host.launch(null);
        trace.clear();
        episode = "Episode Two";
        // The refresh picks up the changed episode title; once done the indicator is gone and the
        // new title is listed and saved.
        MenuItem item = refresh();
        host.settle();
        assertNull(item.getActionView());
        assertTrace("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
        assertListed("Example Radio", "Episode Two");
        assertTrue(saved().toString().contains("Episode Two"));
    }

    @Test
    public void errorsAndAMalformedFile() throws Exception {
        file().getParentFile().mkdirs();
        // A truncated JSON file fails with LOADING, after which the shipped playlist is expanded
        // and saved as on a first start.
        Files.write(file().toPath(), "{\"tracks\": [".getBytes(UTF_8));
        host.launch(null);
        assertTrace("[PLAYLIST_NOT_LOADED LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
        assertEquals(4, saved().getJSONArray("tracks").length());

        // A SAVE command started from outside at this point ends in ERROR_SAVING.
        startManager("SAVE");
        host.settle();
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());

        MenuItem item = refresh();
        // Clearing the current playlist before the refresh runs makes the expansion end in
        // ERROR_EXPANDING and removes the indicator.
        Audio470167_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        assertNull(item.getActionView());
        assertTrace("[ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]");
    }

    @Test
    public void cancelDuringAnExpansion() throws Exception {
        host.launch(null);
        trace.clear();
        reached = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // Order: start the refresh, wait until the worker is inside the feed request, send CANCEL,
        // then let the request finish.
        refresh();
        host.deliverStarted();
        assertTrue("the worker fetches the feed", reached.await(10, TimeUnit.SECONDS));
        startManager("CANCEL");
        host.deliverStarted();
        release.countDown();
        // Polls for up to 1000 × 10 ms, about ten seconds, until the status leaves EXPANDING.
        for (int i = 0; i < 1000 && status() == PlaylistManagerStatus.EXPANDING; i++) {
            Thread.sleep(10);
        }
        host.settle();
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        assertTrace("[ERROR CANCELLED_EXPANDING]");
        // The cancelled expansion leaves the earlier list in place.
        assertListed("Episode One");
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysFromTheExpandedOne() throws Exception {
        host.launch(null);
        AudioService service = host.service(AudioService.class);
        Playlist other = new Playlist();
        other.id = "other";
        service.setPlaylist(other);
        // With the service on another playlist, the play request names the manager's playlist and
        // track 3, the episode row.
        host.activity.startService(new Intent(service.getPlayAction(), null, host.activity, AudioService.class)
                .putExtra("com.ellador.dewa19.extra.PLAYLIST_ID", Audio470167_PlaylistManager.getCurrentPlaylist().id)
                .putExtra("com.ellador.dewa19.extra.TRACK_INDEX", 3));
        episode = "Episode Two";
        refresh();
        host.settle();
        // The play is carried out on the refreshed playlist, so index 3 is now Episode Two.
        assertEquals("Episode Two", service.getCurrentItem().title);
    }

    @Test
    public void recreatedScreenListsTheManagersPlaylist() throws Exception {
        host.launch(null);
        host.act("recreate");
        assertListed("Morning Tone", "Example Radio", "Episode One");
    }

    @Test
    public void advancingFollowsShuffleAndRepeatModes() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.assetPath = "a/b";
        builder.setTrackArrays(new String[] {"0", "1", "2"}, new String[3], new String[3], new String[] {"ASSET", "ASSET", "ASSET"});
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        Playlist p = builder.build();
        p.setCurrentIndex(2);
        // Sequential with repeat off: at the last index, 2, an automatic next fails and stays put.
        assertFalse(p.next(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // Repeat one replays index 1 on an automatic next, while a manual next still moves to 2.
        assertTrue(p.next(AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        p.next(MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(p.next(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Shuffle follows shuffleOrder 2, 0, 1: from index 2 next gives 0, then 1, then fails at
        // the end of the order; previous steps back to 0.
        p.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        assertTrue(p.next(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.next(AUTOMATIC));
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void expansionParsesAServedFeedAndLeavesOutOneThatFails() {
        // gone.xml gets a 404 and is left out, feed.xml adds its single audio episode, and the
        // asset is kept, giving two tracks.
        Playlist p = new Playlist.Expander("id", "name").expand(
                new String[] {"http://podcast.example.com/gone.xml", "http://podcast.example.com/feed.xml", "s.wav"},
                new String[] {"Gone", "Feed", "Sound"}, new String[] {"", "", "A sound."},
                new String[] {"PODCAST", "PODCAST", "ASSET"}).getPlaylist();
        assertEquals(2, p.size());
        AudioItem e = p.getTrack(0);
        // The episode becomes a FILE item with the enclosure's URL and type, the trimmed
        // description and the URL's host.
        assertEquals("http://podcast.example.com/1.mp3|Episode One|Told.|FILE|audio/mpeg|podcast.example.com",
                String.join("|", e.uri, e.title, e.description, e.type.name(), e.format, e.host));
        assertEquals("Sound", p.getTrack(1).title);
        assertTrue(p.getTrack(1).isAsset());
    }
}
