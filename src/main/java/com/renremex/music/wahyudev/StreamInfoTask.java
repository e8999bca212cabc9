/*
 * Derives the status page address from a stream URL and hands the page's text to
 * ShoutcastInfo.parse7Html, inside TrackInfoTask's background step. A parse failure signalled by
 * IllegalArgumentException is reported as ERROR_FORMAT, and an HTTP or network failure as
 * ERROR_READ.
 */
package com.renremex.music.wahyudev;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the Shoutcast server a live stream comes from.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(String streamUri) throws IOException {
        // The stream's path and query are dropped. getPort() is -1 when the URL names no port, and
        // the URL constructor then uses the protocol's default.
        URL stream = new URL(streamUri);
        // The page sits at the root of the server that sends the stream
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast server answers a request without a browser's agent with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            return ShoutcastInfo.parse7Html(Playlist.readText(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }
}
