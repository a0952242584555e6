/*
 * Tests the Track info dialog for an asset track, a podcast episode and a live stream, plus the
 * status page parser. serve starts a local HTTP server and points the http proxy properties at it,
 * so the app's requests for the status page and the feed reach it whatever their host name.
 * requests counts status-page fetches. Setting holdFor makes the next status request wait until
 * that screen's pending task is cancelled. This lets tests see the progress dialog and cancel or
 * recreate mid-fetch.
 */
package com.ellador.dewa19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Seven comma-separated fields; per statusPageParse they are current listeners, status, peak,
     * maximum, unique, bitrate and the song title, which keeps its own comma.
     */
    private static final String STATUS = "<html><body>3,1,7,100,2,128,Artist - Song, Pt 1</body></html>";
    /**
     * How STATUS is shown: status 1 as Online, current and unique listeners together, then peak,
     * maximum and bitrate.
     */
    private static final String ONLINE = "#shoutcast_text: Online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps\n";
    private static final String EP1 = "http://podcast.example.com/ep1.mp3";
    /**
     * One item whose enclosure is EP1, which the app lists as row 3.
     */
    private static final String FEED = "<rss><channel><item><title>Episode One</title><description>Told.</description>"
            + "<enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    private HttpServer server;
    /**
     * Only status-page fetches are counted; handlers run on server threads, hence the atomic
     * counter.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** The screen whose fetch the next /7.html request holds until that fetch is cancelled. */
    private volatile Audio470167 holdFor;
    private AppHost host;

    /**
     * Serves http://radio.example.com:8000/7.html through the proxy properties (code 200 with body, else 404)
     * and a feed of one episode, http://podcast.example.com/ep1.mp3.
     */
    private void serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so a held status request does not block the feed or a later request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                requests.incrementAndGet();
                Audio470167 held = holdFor;
                // Cleared at once, so only the next status request is held and later ones are
                // served straight away.
                holdFor = null;
                MetadataTask task = held != null ? held.pendingTask : null;
                // Waits for the task to be cancelled, giving up after 10 seconds; with no held
                // screen or no pending task it does not wait.
                for (long end = System.currentTimeMillis() + 10000; task != null && !task.isCancelled()
                        && System.currentTimeMillis() < end; ) {
                    sleep(10);
                }
            }
            boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
            byte[] bytes = (feed ? FEED : body).getBytes(StandardCharsets.UTF_8);
            // Only the feed and, when code is 200, the status page succeed; every other path gets
            // 404 with no body.
            boolean ok = feed || code == 200 && exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? bytes.length : -1);
            if (ok) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        // Set before launch so the app's first requests already go through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        host = new AppHost().launch(null);
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.kill();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks a row's "Track info" as the context action does, but leaves the fetch running. */
    private void startTrackInfo(int row) {
        holdFor = (Audio470167) host.activity;
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        // Builds the row's context menu as the system would; item 0 is Track info.
        ContextMenu menu = new ContextMenuBuilder(host.activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        host.activity.onContextItemSelected(menu.getItem(0));
        // Waits up to 5 seconds for the fetch to reach the server, which then holds it, so the
        // progress dialog is still up.
        for (long end = System.currentTimeMillis() + 5000; requests.get() == 0 && System.currentTimeMillis() < end; ) {
            sleep(10);
        }
        assertEquals(1, requests.get());
        assertEquals("Getting track info…", progressMessage());
    }

    private static String progressMessage() {
        // Null when there is no dialog or it is not a progress dialog.
        return AppHost.dialog() instanceof ProgressDialog p ? shadowOf(p).getMessage().toString() : null;
    }

    @Test
    public void assetTrackShowsProgressThenTitleAndDescriptionOnly() throws Exception {
        host = new AppHost().launch(null);
        host.act("context:row:0:Track info");
        // The progress dialog appears even for an asset track and is dismissed once the info
        // dialog shows.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().orElseThrow();
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        // Only the title and description rows appear, and the dialog ends the dump.
        assertTrue(host.screen(), host.screen().endsWith("dialog:\n  #alertTitle: Track info\n  #title_text: Morning Tone\n"
                + "  #description_heading: Description\n  #description_text: A short rising tone.\n  #button1: OK\n"));
    }

    @Test
    public void episodeShowsTheTagsItsFileCarries() throws Exception {
        // Tags keyed by the episode's URL are what the retriever reports; the year row takes 2008
        // from the date tag.
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        // The status page fails, but the feed is still served.
        serve(404, "");
        host.act("context:row:3:Track info");
        String screen = host.screen();
        assertTrue(screen, screen.contains("dialog:\n  #alertTitle: Track info\n  #title_text: Episode One\n"
                + "  #artist_heading: Artist\n  #artist_text: The Hosts\n  #album_heading: Album\n"
                + "  #album_text: Season One\n  #year_heading: Year\n  #year_text: 2008\n"));
        TextView description = AppHost.dialog().findViewById(R.id.description_text);
        assertTrue(description.isShown());
        assertEquals("Told.", description.getText().toString());
    }

    @Test
    public void progressWithNoPendingFetchSaysTrackInfoIsUnavailable() throws Exception {
        host = new AppHost().launch(null);
        // Asks the screen for this dialog with no fetch started, so it answers with a toast and
        // shows nothing.
        host.activity.showDialog(3);
        host.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(host.screen(), AppHost.dialog());
    }

    @Test
    public void liveStreamShowsCurrentSongAndStatus() throws Exception {
        serve(200, STATUS);
        host.act("context:row:2:Track info");
        String screen = host.screen();
        // The current song follows the station name after a blank line.
        assertTrue(screen, screen.contains("#title_text: Example Radio\n\nArtist - Song, Pt 1\n"));
        assertTrue(screen, screen.contains("#shoutcast_heading: Stream status\n  " + ONLINE));
    }

    @Test
    public void failingStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        serve(404, "");
        // Two passes: the failed status is remembered, so the second pass makes no request.
        for (int i = 1; i <= 2; i++) {
            host.act("context:row:2:Track info");
            String screen = host.screen();
            assertTrue(screen, screen.endsWith("dialog:\n  #alertTitle: Track info\n  #title_text: Example Radio\n"
                    + "  #description_heading: Description\n  #description_text: The live stream of Example Radio.\n"
                    + "  #button1: OK\n"));
            assertEquals(1, requests.get());
            host.act("tap:button1");
            assertNull(AppHost.dialog());
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        serve(200, STATUS);
        startTrackInfo(2);
        // Read before back so the same task can be checked afterwards.
        MetadataTask task = ((Audio470167) host.activity).pendingTask;
        // Back dismisses the progress dialog and cancels the task, which releases the held
        // request.
        host.act("back");
        assertTrue(task.isCancelled());
        assertNull(host.screen(), AppHost.dialog());
        assertEquals(1, requests.get());
    }

    @Test
    public void recreatingRestartsTheFetchAndRestoresTheDialog() throws Exception {
        serve(200, STATUS);
        startTrackInfo(2);
        // The new screen starts its own fetch, served at once since holdFor was already cleared.
        host.act("recreate");
        assertEquals(2, requests.get());
        String screen = host.screen();
        assertTrue(screen, screen.contains(ONLINE));
        ScrollView scroll = AppHost.dialog().findViewById(R.id.scrollview);
        // A scroll position to show that the next recreate keeps it.
        scroll.scrollTo(0, 100);
        assertEquals(100, scroll.getScrollY());
        screen = host.screen();
        String dialog = screen.substring(screen.indexOf("dialog:"));

        // The second recreate brings back the same dialog and scroll with no new request.
        host.act("recreate");
        screen = host.screen();
        assertEquals(dialog, screen.substring(screen.indexOf("dialog:")));
        assertEquals(100, ((ScrollView) AppHost.dialog().findViewById(R.id.scrollview)).getScrollY());
        assertEquals(2, requests.get());
    }

    @Test
    public void statusPageParse() {
        TrackMetadata m = HtmlMetadataTask.parse(STATUS);
        assertEquals("Artist - Song, Pt 1", m.getSongTitle());
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        // Text without the comma fields, or with a non-number where a count belongs, parses to
        // null.
        assertNull(HtmlMetadataTask.parse("<html><body>Server is busy</body></html>"));
        assertNull(HtmlMetadataTask.parse("<html><body>3,1,seven,100,2,128,Song</body></html>"));
    }
}
