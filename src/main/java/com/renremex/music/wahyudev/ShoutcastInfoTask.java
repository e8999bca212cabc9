/*
 * Sends one GET with the Icy-MetaData header to an item's URL and builds a ShoutcastInfo from the
 * icy-* reply headers alone; the body is never read. It runs in TrackInfoTask's background step,
 * so an IOException becomes ERROR_READ and a NumberFormatException from the bitrate, an
 * IllegalArgumentException, becomes ERROR_FORMAT.
 */
package com.renremex.music.wahyudev;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what the server of an item's URL tells about it in its icy-* response headers (name,
 * genre, description, bitrate). A server that sends none gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;

    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Icy-MetaData", "1");
            // getResponseCode returns -1 when the reply is not valid HTTP, so negatives fail as
            // well as 4xx and 5xx.
            int code = connection.getResponseCode();
            if (code >= 400 || code < 0) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String name = connection.getHeaderField("icy-name");
            String genre = connection.getHeaderField("icy-genre");
            String description = connection.getHeaderField("icy-description");
            String bitrate = connection.getHeaderField("icy-br");
            // This is empty only when all four headers are absent; headers that are present but
            // blank still give status 1 and an empty title.
            if (name == null && genre == null && description == null && bitrate == null) {
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = new ShoutcastInfo();
            // The server answered for the item
            info.status = 1;
            StringBuilder title = new StringBuilder();
            // Non-blank parts are trimmed and joined by newlines in this order: name "X", no genre
            // and description " Y " give X, a newline, then Y.
            for (String part : new String[]{name, genre, description}) {
                if (part != null && part.trim().length() > 0) {
                    title.append(title.length() > 0 ? "\n" : "").append(part.trim());
                }
            }
            info.songTitle = title.toString();
            // Only the first comma-separated value is parsed: "128,64" gives 128, and a value that
            // is not a number fails the whole read.
            if (bitrate != null) {
                // Some servers send one value per quality, e.g. "128,64"
                info.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
            }
            return info;
        } finally {
            connection.disconnect();
        }
    }
}
