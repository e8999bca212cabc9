/*
 * Reads the title, artist and bitrate tags of an asset through MediaMetadataRetriever and builds a
 * ShoutcastInfo from them for TrackInfoTask. Runtime failures while reading are rethrown as
 * IOException, and the retriever and descriptor are released in finally whatever the outcome.
 */
package com.renremex.music.wahyudev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets. A file without title, artist or
 * bitrate tags gives ShoutcastInfo.empty().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes inside the packaged file that the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (isBlank(title) && isBlank(artist) && isBlank(bitrate)) {
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = new ShoutcastInfo();
            // The file is there and readable
            info.status = 1;
            // Worked cases: artist "A" and title "T" give "A - T"; an artist alone gives "A"; a
            // title alone gives "T".
            if (!isBlank(artist) && !isBlank(title)) {
                info.songTitle = artist + " - " + title;
            } else {
                info.songTitle = isBlank(title) ? (isBlank(artist) ? "" : artist) : title;
            }
            if (!isBlank(bitrate)) {
                // The tag is in bits per second; the dialog shows kbps
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            return info;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException / RuntimeException for a file it can't read
            throw new IOException(e);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free
            }
            // The descriptor is closed here, so callers must not use it afterwards; a failure
            // while closing it propagates as IOException.
            afd.close();
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
