/*
 * Reads a media source's title, artist, album and year tags through a MediaMetadataRetriever. A
 * source that cannot be read gives null instead of an exception, and the retriever is released
 * either way.
 */
package com.evnotro.gurisongs;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * A track's tags; a tag the file does not have is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags of the retriever's source and releases the retriever. Null when the source
     * is not a media file the retriever can read.
     */
    static TrackInfo read(MediaMetadataRetriever retriever, Runnable setSource) {
        try {
            // setSource runs inside the try, so a RuntimeException from setting the data source or
            // from reading the tags ends in null rather than escaping.
            setSource.run();
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // finally releases the retriever on both paths, after the TrackInfo or null has
                // been chosen; an IOException from release is dropped so that result still comes
                // back.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
