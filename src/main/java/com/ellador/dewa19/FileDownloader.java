/*
 * Runs queued download requests one after another: each is checked against pending cancellations,
 * fetched with redirects followed, screened by status and MIME type, streamed into a partial file
 * with throttled progress broadcasts, then renamed into place. Status reaches listeners only as
 * local broadcasts whose action ends in DOWNLOADING, PROGRESS, CANCELLED, ERROR or DOWNLOADED,
 * built by result from the request's extras. The cancelRequests set is the only state shared
 * between the main thread, which adds to it, and the worker thread, which removes from it.
 */
package com.ellador.dewa19;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the IntentService worker
 * thread. The file is written as TO_PATH + ".part" and renamed when complete; a cancelled or
 * failed download removes it. Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * CANCEL acts in onStartCommand so it reaches a download already running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ellador.dewa19.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ellador.dewa19.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ellador.dewa19.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.ellador.dewa19.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ellador.dewa19.extra.AUTOPLAY_INTENT";
    private static final int MAX_REDIRECTS = 5;

    // URIs whose download is to stop; set on the main thread, read on the worker thread
    private final Set<String> cancelRequests = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a download of the same URI
        // already in progress sees the request at its next read; the CANCEL intent itself is still
        // queued and handled later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // No download took the request: drop it so it cannot stop a later download
            cancelRequests.remove(fromUri);
        } else if (cancelRequests.remove(fromUri)) {
            // Cancelled while waiting in the queue
            broadcaster.sendBroadcast(result(intent, "CANCELLED"));
        } else {
            download(intent, fromUri);
        }
    }

    /**
     * Broadcasts DOWNLOADING first, then one of ERROR, CANCELLED or DOWNLOADED; the target is only
     * ever written by renaming a fully read partial file.
     */
    private void download(Intent request, String fromUri) {
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        File partial = new File(target.getPath() + ".part");
        broadcaster.sendBroadcast(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, request.getStringExtra("com.ellador.dewa19.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, for example 404, or a 3xx left over after
            // MAX_REDIRECTS; getResponseCode returns the response already read in connect.
            if (code / 100 != 2) {
                sendError(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.ellador.dewa19.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Keeps only the media type, lower-cased with Locale.US so the result does not
                // depend on the device locale: "Audio/MPEG; charset=x" becomes "audio/mpeg". A
                // missing Content-Type or a missing list skips the check.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(request, getString(R.string.download_error_mime_type, mimeType));
                    return;
                }
            }

            // getContentLength gives -1 when the length is unknown; that is reported as a total of
            // 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            partial.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                long lastReport = SystemClock.elapsedRealtime();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped and a cancel takes effect only when data arrives.
                    if (cancelRequests.remove(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // Progress goes out at most about every 500 ms rather than once per 16 KiB
                    // chunk, which keeps the broadcast count low.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                // Closing the output before the rename makes sure every written byte is in the
                // file.
                out.close();
                in.close();
            }
            if (cancelled) {
                partial.delete();
                broadcaster.sendBroadcast(result(request, "CANCELLED"));
                return;
            }
            // A last report after the loop, so listeners always see the final byte count even when
            // the last throttled report is older.
            sendProgress(request, done, total);
            if (!partial.renameTo(target)) {
                partial.delete();
                sendError(request, getString(R.string.download_error, target.getName()));
                return;
            }
            Intent downloaded = result(request, "DOWNLOADED");
            // AUTOPLAY is passed through as given, false when absent; the PendingIntent is added
            // only when the request had one.
            downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (request.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
            broadcaster.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Deleting a file that was never created does no harm, so this covers failures both
            // before and during the copy.
            partial.delete();
            sendError(request, getString(R.string.download_error, e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the connection, also following redirects between http and https, which
     * HttpURLConnection does not follow by itself.
     */
    private HttpURLConnection connect(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        // Each pass opens a fresh connection; getResponseCode sends the request, so redirects are
        // resolved before download reads the status.
        for (int redirects = 0; ; ++redirects) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Stops on any non-3xx status, on a 3xx without Location, or after five followed
            // redirects, in which case the 3xx connection is returned and download reports it as
            // an HTTP error.
            if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    private Intent result(Intent request, String broadcast) {
        // The action is a fixed prefix plus the status name, with the DEFAULT category, so
        // receivers filter on one action per status.
        Intent message = new Intent("com.ellador.dewa19.FileDownloader.broadcast." + broadcast);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        message.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        message.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return message;
    }

    private void sendProgress(Intent request, long done, long total) {
        // Byte counts are longs; TOTAL_BYTES is 0 when the server gave no length.
        Intent progress = result(request, "PROGRESS");
        progress.putExtra("com.ellador.dewa19.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.ellador.dewa19.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(progress);
    }

    private void sendError(Intent request, String message) {
        Intent error = result(request, "ERROR");
        error.putExtra("com.ellador.dewa19.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }
}
