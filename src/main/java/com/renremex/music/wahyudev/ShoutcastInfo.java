/*
 * Holds listener counts, a status, a bitrate and a song title for one source. parse7Html builds an
 * instance from a Shoutcast status page by cutting out the body, splitting it on commas and
 * parsing six numbers and the title, while empty() returns one shared instance whose numbers are
 * all 0 and whose title is empty.
 */
package com.renremex.music.wahyudev;

import android.text.Html;

/**
 * Track metadata as shown in the track info dialog: the status fields of a Shoutcast server
 * (its 7.html page) and a song title. The other info tasks fill the fields they know.
 */
public class ShoutcastInfo {
    /**
     * Shared by every caller of empty(), so its fields must never be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /**
     * 1 when the source is up (a stream server with a connected source, a readable file), else 0
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one object meaning "no metadata"; callers compare against it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a Shoutcast 7.html page, whose body is
     * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle. The song
     * title may itself hold commas.
     *
     * @throws IllegalArgumentException when the page has another form
     */
    static ShoutcastInfo parse7Html(String html) {
        String body = html;
        // The body tag is found case-insensitively; the text between the end of the opening tag
        // and </body> is kept, and a page without a body tag is parsed whole.
        int start = html.toLowerCase().indexOf("<body");
        if (start >= 0) {
            start = html.indexOf('>', start) + 1;
            int end = html.toLowerCase().indexOf("</body>", start);
            body = html.substring(start, (end >= 0) ? end : html.length());
        }
        // The limit 7 keeps later commas in the title: "5,1,10,100,4,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = body.trim().split(",", 7);
        // Fewer than seven fields, such as an empty body, is rejected before any number is parsed.
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html body: " + body);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // Integer.parseInt throws a NumberFormatException, an IllegalArgumentException, for a
        // field that is not a number.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // The server escapes the title as HTML text
        info.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }
}
