/*
 * Fetches the status page of a stream's server off the main thread and turns its seven
 * comma-separated fields into a TrackMetadata, which MetadataTask then hands to its listener.
 * Every network or parse failure ends as a null result.
 */
package com.ellador.dewa19;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast server's /7.html page on the stream's host and
 * port. Executed with the stream URL; the result is a TrackMetadata, or null when the page cannot
 * be read or is not of the expected form.
 */
public class HtmlMetadataTask extends MetadataTask<String> {

    /**
     * Receives the parsed status, or the failing page with a code.
     */
    public interface Listener {
        void onTrackMetadata(TrackMetadata metadata);

        void onFailure(String html, int code);
    }

    public HtmlMetadataTask(MetadataTaskCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(new URL(params[0]), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Short timeouts keep a stalled server from holding the task long; a timeout is an
            // IOException and gives null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast v1 servers send the HTML page only to browsers; other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The whole body is read and decoded as UTF-8 before parsing.
                return parse(body.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL, as MalformedURLException is an IOException.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a /7.html page. With the tags removed, its body is one line of seven fields: current
     * listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate and
     * song title, for example "1,1,5,100,1,128,Artist - Song, Pt 1". Only the first six commas
     * separate fields, so the title keeps its own. Returns null when the body is not of that form.
     */
    static TrackMetadata parse(String html) {
        // Tags are removed before trimming, so "<html><body>1,1,...</body></html>" leaves just the
        // field line.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, for example an error page with no commas, is not a status line.
        if (fields.length != 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not an integer, such as an empty one, rejects
            // the whole page.
            return null;
        }
    }
}
