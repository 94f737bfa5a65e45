/*
 * Reads tags off the main thread. doInBackground passes a new MediaMetadataRetriever, together
 * with a step that sets its data source, to TrackInfo.read. onPostExecute hands whatever that
 * returns to the callback on the main thread.
 */
package com.evnotro.gurisongs;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its URL or by its path on the device.
 */
class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument given to execute is read.
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return TrackInfo.read(retriever, () -> {
            // setDataSource(String) opens a path only; a URL goes through the media server.
            if (uri.contains("://")) {
                // The empty map means no extra request headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
