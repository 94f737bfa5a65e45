package com.evnotro.gurisongs;

/**
 * Receives the tags that AssetInfoTask or FileMetadataTask read.
 */
interface InfoCallback {
    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
