/*
 * Drives the audio cache end to end through the launched screen: downloads, stops, deletes,
 * errors, restarts and saves start from row popups or service intents and are checked against the
 * cache service's state, the files on disk and the saved maps. All HTTP goes through a local
 * HttpServer set as the proxy, which serves a four-item feed and 40000-byte episodes and records
 * every path. A local receiver turns cache and downloader broadcasts into short event strings.
 * Setup clears the broadcast singleton and teardown unregisters and kills the host, keeping tests
 * apart.
 */
package com.ellador.dewa19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;

import com.ellador.dewa19.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache through the screen; a proxy on 127.0.0.1 serves the feed and its episodes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Requests for these URLs reach the local server through the proxy, where getPath() reduces
     * them to names such as /ep1.mp3.
     */
    static final String EP = "http://podcast.example.com/", EP1 = EP + "ep1.mp3", EP2 = EP + "ep2.mp3", OTHER = EP + "other.mp3";
    HttpServer server;
    AppHost host;
    /**
     * hits is written on the server's threads, so it needs a concurrent list; events is filled by
     * the receiver on the main looper.
     */
    final List<String> hits = new CopyOnWriteArrayList<>(), events = new ArrayList<>();
    /**
     * With slow set, sent opens once the first 1000 bytes of ep2 are out, and go lets the handler
     * send the rest.
     */
    final CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
    volatile boolean slow;

    @Before
    public void serve() throws IOException {
        // No receivers left of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // These properties route every HttpURLConnection to the local server, whatever host the
        // URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
            host.kill();
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Every request is recorded; /gone.mp3 answers 404 with no body, /page.mp3 sends bytes
     * labelled text/html, /feed.xml sends the RSS feed, and any other path gets 40000 zero bytes
     * as audio/mpeg.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.add(path);
        boolean gone = path.equals("/gone.mp3");
        byte[] body = new byte[40000];
        String type = path.equals("/page.mp3") ? "text/html" : "audio/mpeg";
        if (path.equals("/feed.xml")) {
            StringBuilder rss = new StringBuilder("<rss><channel>");
            // The four items become list rows 3 to 6 in this order, which is how the tests address
            // them.
            for (String ep : "ep1 ep2 page gone".split(" ")) {
                rss.append("<item><title>").append(ep).append("</title><enclosure url=\"").append(EP).append(ep)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            body = rss.append("</channel></rss>").toString().getBytes("UTF-8");
            type = "application/rss+xml";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 sends the headers with no body; otherwise the body's exact size is
        // declared.
        ex.sendResponseHeaders(gone ? 404 : 200, gone ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // The slow path stalls ep2 after 1000 of its 40000 bytes, so a test can act while the
            // download is in progress.
            if (slow && path.equals("/ep2.mp3")) {
                out.write(body, 0, 1000);
                out.flush();
                sent.countDown();
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Interrupted, the handler gives up without the rest; try-with-resources still
                    // closes the stream.
                    return;
                }
                out.write(body, 1000, body.length - 1000);
            } else if (!gone) {
                out.write(body);
            }
        }
    }

    /**
     * Launches the app and listens for eight cache and downloader broadcasts; each name gains
     * .broadcast. after its class, so AudioCache.DOWNLOADED becomes
     * com.ellador.dewa19.AudioCache.broadcast.DOWNLOADED.
     */
    private AppHost launch() throws Exception {
        host = new AppHost().launch(null);
        IntentFilter filter = new IntentFilter();
        for (String a : ("AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED AudioCache.ERROR "
                + "AudioCache.LOADED FileDownloader.PROGRESS FileDownloader.DOWNLOADED FileDownloader.CANCELLED").split(" ")) {
            filter.addAction("com.ellador.dewa19." + a.replace(".", ".broadcast."));
        }
        // The category is added so intents that carry the default category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        return host;
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reverses the naming from launch, so the action above comes back as
            // AudioCache.DOWNLOADED.
            String event = intent.getAction().replace("com.ellador.dewa19.", "").replace("broadcast.", "");
            Notification note = shadowOf(host.app.getSystemService(NotificationManager.class))
                    .getNotification(R.id.audio_download_notification);
            // Progress is taken from the notification at delivery time, e.g.
            // FileDownloader.PROGRESS 40000/40000 once ep1 is complete.
            if (event.equals("FileDownloader.PROGRESS") && note != null) {
                event += " " + note.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + note.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            } else if (event.startsWith("FileDownloader.")) {
                // Other downloader events note whether the cache service had already left the
                // foreground when they arrived.
                event += shadowOf(cache()).isForegroundStopped() ? " foreground ended" : " foreground";
            } else if (intent.hasExtra("com.ellador.dewa19.extra.FILE")) {
                // The file extra carries the cache event's detail, including the error messages
                // asserted in htmlOrHttpErrorIsAnError.
                event += " " + intent.getStringExtra("com.ellador.dewa19.extra.FILE");
            }
            events.add(event);
        }
    };

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** A row popup's action, as the host chooses it but without settling. */
    private void popup(int row, String title) {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        // The row must be scrolled into view and laid out before its view holder exists to be
        // clicked.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_popup_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Menu titles are CharSequences, hence contentEquals; the listener is called directly
            // with the matching item.
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
    }

    /** A download for another cache file, as its cache service requests it. */
    private void downloadOther() {
        // Another cache filename makes the finished download belong to Other_cache.dat instead of
        // the screen's map.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra("com.ellador.dewa19.extra.FROM_URI", OTHER)
                .putExtra("com.ellador.dewa19.extra.TO_PATH", new File(cache().cacheMap.getDirectory(), "other.mp3").getPath())
                .putExtra("com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME", "Other_cache.dat"));
    }

    @Test
    public void downloadFromTheRowPopupThenAgainAndOffline() throws Exception {
        launch().act("popup:row:3:Download");
        File file = new File(cache().cacheMap.getDirectory(), "ep1.mp3");
        // Row 3 is ep1; the whole 40000-byte body must land at the path the cache reports.
        assertEquals(file.getPath(), cache().getCachePath(EP1));
        assertEquals(40000, file.length());
        assertTrue(cache().isCached(EP1));
        assertEquals(CacheItemStatus.DOWNLOADED, cache().getItem(EP1).status);
        assertTrue(events.contains("FileDownloader.PROGRESS 40000/40000"));
        assertTrue(events.containsAll(List.of("FileDownloader.DOWNLOADED foreground ended", "AudioCache.DOWNLOADED")));
        // The map must also be written to audio_cache.dat, not only held in memory.
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat").isCached(EP1));

        events.clear();
        host.act("popup:row:3:Download");
        // A second request for a cached item fetches nothing: one event, status READY and still a
        // single hit on /ep1.mp3.
        assertEquals(List.of("AudioCache.ALREADY_IN_CACHE"), events);
        assertEquals(CacheItemStatus.READY, cache().getItem(EP1).status);
        assertEquals(1, Collections.frequency(hits, "/ep1.mp3"));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // With no active network, the download of ep2 never reaches the server and its status
        // stays NONE.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.act("popup:row:4:Download");
        assertFalse(hits.contains("/ep2.mp3"));
        assertEquals(CacheItemStatus.NONE, cache().getItem(EP2).status);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void stopDownloadWhileItRuns() throws Exception {
        launch();
        // Order matters: the start command is delivered, the test waits until the first 1000 bytes
        // are sent, then stops the download and only afterwards lets the server finish.
        slow = true;
        popup(4, "Download");
        host.deliverStarted();
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        popup(4, "Stop download");
        host.deliverStarted();
        go.countDown();
        host.settle();
        String path = cache().getCachePath(EP2);
        assertEquals(CacheItemStatus.CANCELLED, cache().getItem(EP2).status);
        // Neither the finished file nor its .part file may survive a cancelled download.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertTrue(events.contains("FileDownloader.CANCELLED foreground ended"));
    }

    @Test
    public void htmlOrHttpErrorIsAnError() throws Exception {
        // Row 5 is served as text/html and row 6 as a 404, each giving an ERROR status with its
        // own message.
        launch().act("popup:row:5:Download");
        host.act("popup:row:6:Download");
        assertEquals(CacheItemStatus.ERROR, cache().getItem(EP + "page.mp3").status);
        assertEquals(CacheItemStatus.ERROR, cache().getItem(EP + "gone.mp3").status);
        assertTrue(events.containsAll(List.of("AudioCache.ERROR Download refused: the server sent text/html",
                "AudioCache.ERROR Download failed: HTTP 404 Not Found")));
    }

    @Test
    public void deleteDownload() throws Exception {
        launch().act("popup:row:3:Download");
        String path = cache().getCachePath(EP1);
        events.clear();
        host.act("popup:row:3:Delete download");
        // Deleting removes the file and the cached flag but keeps the item, back in READY, with
        // DELETED as the only event.
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(EP1));
        assertEquals(CacheItemStatus.READY, cache().getItem(EP1).status);
        assertEquals(List.of("AudioCache.DELETED"), events);
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() throws Exception {
        // The track starts only after its download, so the player's current item and the screen
        // both show ep1 playing.
        launch().act("popup:row:3:Download and play");
        assertEquals(EP1, host.service(AudioService.class).getCurrentItem().uri);
        String screen = host.screen();
        assertTrue(screen, screen.contains("#track_title: ep1") && screen.contains("button: pause"));
    }

    @Test
    public void restartLoadsTheCacheFileAndMergesTheOlderOne() throws Exception {
        // An older map named Audio470167_cache.dat is written before launch; launching must merge
        // its EP2 entry, delete that file and mark the name as not found.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setFlag(EP2, true);
        AudioCacheSaver.writeMap(RuntimeEnvironment.getApplication(), "Audio470167_cache.dat", older);
        launch();
        assertTrue(cache().hasItem(EP2));
        assertFalse(host.app.getFileStreamPath("Audio470167_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio470167_cache.dat"));
        host.act("popup:row:3:Download");
        AudioCacheService before = cache();
        host.act("relaunch");
        assertNotSame(before, cache()); // bound by the new screen
        // The new service reloads the saved map, so the download and the merged EP2 entry both
        // survive.
        assertTrue(cache().isCached(EP1));
        assertTrue(cache().hasItem(EP2));
        assertTrue(events.contains("AudioCache.LOADED"));
        // The last save of the first process ends there: a second restart still knows the download.
        host.act("relaunch");
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat").isCached(EP1));
        assertTrue(cache().isCached(EP1));
        assertTrue(new File(cache().getCachePath(EP1)).exists());
        String screen = host.screen();
        assertFalse(screen, screen.contains("notification: Saving the list of downloads"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInItsMap() throws Exception {
        launch();
        downloadOther();
        host.settle();
        // The other map is read from disk, so the downloader must have saved it after the download
        // finished.
        AudioCacheMap map = AudioCacheLoader.readMap(host.app, "Other_cache.dat");
        assertTrue(map.isCached(OTHER));
        assertEquals(40000, new File(map.getPath(OTHER)).length());
        assertEquals(CacheItemStatus.DOWNLOADED, map.getStatus(OTHER));
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
    }

    /** An action for the running cache service, as another component sends it. */
    private void cacheAction(String action, String filename) {
        // ONLY_IF_CHANGED is set on every action, so a repeated load or save must still act when
        // the data changed.
        host.app.startService(new Intent("com.ellador.dewa19.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.ellador.dewa19.extra.FILENAME", filename).putExtra("com.ellador.dewa19.extra.ONLY_IF_CHANGED", true));
    }

    @Test
    public void loadingAnotherCacheFileAgainReadsItAgain() throws Exception {
        launch();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlag(EP1, true);
        AudioCacheSaver.writeMap(host.app, "Other_cache.dat", map);
        cacheAction("LOAD_CACHE", "Other_cache.dat");
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("Other_cache.dat").isCached(EP1));
        map.setFlag(EP2, true);
        AudioCacheSaver.writeMap(host.app, "Other_cache.dat", map);
        // The second load names a file already loaded; it must still reread it and pick up EP2.
        cacheAction("LOAD_CACHE", "Other_cache.dat");
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("Other_cache.dat").isCached(EP2));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNext() throws Exception {
        launch().act("popup:row:3:Download");
        // The sequence is a status change, a save run on the saver's own looper, then a second
        // change before the main looper handles the saver's result; the later save must still
        // write PAUSED.
        cache().setItemStatus(EP1, CacheItemStatus.PLAYING);
        cacheAction("SAVE_CACHE", "");
        // The saver has written the map and its SAVED is not yet handled when the item changes.
        host.deliverStarted();
        // The saver's looper is taken by reflection and idled alone, so its write finishes while
        // its result stays queued on the main looper.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        Thread.sleep(5);
        cache().setItemStatus(EP1, CacheItemStatus.PAUSED);
        host.settle();
        cacheAction("SAVE_CACHE", "");
        host.settle();
        assertEquals(CacheItemStatus.PAUSED, AudioCacheLoader.readMap(host.app, "audio_cache.dat").getStatus(EP1));
    }

    @Test
    public void removedCachedFileLosesItsFlagAndTheListRedraws() throws Exception {
        launch().act("popup:row:3:Download");
        // An array so the anonymous observer can increment it.
        int[] redraws = {0};
        ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        host.act("restart"); // counts the redraws of a restart with nothing to clear
        int plain = redraws[0];
        assertTrue(cache().isCached(EP1));
        assertTrue(new File(cache().getCachePath(EP1)).delete());
        // Restarting after the file was deleted must clear the flag and redraw more than twice as
        // often as the plain restart counted above.
        host.act("restart");
        assertFalse(cache().isCached(EP1));
        assertTrue(redraws[0] > 2 * plain);
    }

    @Test
    public void onlyThisMapsPendingDownloadsHoldTheForeground() throws Exception {
        launch();
        downloadOther();
        popup(3, "Download");
        popup(4, "Download");
        host.settle();
        // substring(26) cuts the 26 characters of "FileDownloader.DOWNLOADED ", leaving foreground
        // or foreground ended; only the last of the three downloads may end the foreground.
        assertEquals(List.of("foreground", "foreground", "foreground ended"), events.stream()
                .filter(e -> e.startsWith("FileDownloader.DOWNLOADED ")).map(e -> e.substring(26)).toList());
    }

    @Test
    public void mergeFromKeepsCachedEntriesFirstAndReservePathPicksAFreeName() throws Exception {
        AudioCacheMap ours = new AudioCacheMap(null), other = new AudioCacheMap(null);
        // a is cached only in other, b only in ours and c exists only in other, so the merge
        // yields other, ours, other.
        for (String key : "a b c".split(" ")) {
            other.setPath(key, "other");
        }
        ours.setPath("a", "ours");
        ours.setPath("b", "ours");
        other.setFlag("a", true);
        ours.setFlag("b", true);
        ours.mergeFrom(other);
        assertEquals("other ours other", ours.getPath("a") + " " + ours.getPath("b") + " " + ours.getPath("c"));

        File dir = new File(ours.getDirectory());
        // The query string is left out of the reserved name.
        assertEquals(new File(dir, "ep.mp3").getPath(), ours.reservePath(EP + "ep.mp3?x=1"));
        dir.mkdirs();
        new File(dir, "ep.mp3").createNewFile();
        // ep.mp3 is taken on disk and ep-1.mp3 by entry d, so the next free name is ep-2.mp3.
        ours.setPath("d", new File(dir, "ep-1.mp3").getPath());
        assertEquals(new File(dir, "ep-2.mp3").getPath(), ours.reservePath(EP + "ep.mp3"));
    }
}
