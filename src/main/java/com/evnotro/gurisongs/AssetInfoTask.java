/*
 * Reads the tags of one asset track: doInBackground builds a TrackInfo from the asset's
 * descriptor, and onPostExecute hands that result to the callback given at construction.
 */
package com.evnotro.gurisongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track packaged in the APK's assets, and closes its descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed are ignored.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The start offset and length limit the retriever to this asset's slice of the APK, not
        // the whole package file.
        TrackInfo info = TrackInfo.read(retriever, () -> retriever.setDataSource(
                file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        try {
            // Closed whatever the read returned, once the retriever is done with it.
            file.close();
        } catch (IOException e) {
            // the tags are read already
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
