/*
 * Holds one track's cache state as public mutable fields that the cache service and the screens
 * write directly.
 */
package com.evnotro.gurisongs;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {

    // READY to ERROR are set by the cache service, the others by the screens' sync of the player.
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    // The track's file is in the cache (set through setDownloaded).
    public boolean pinned;
    // The track's URI, the key that getCachePath takes.
    public String fileName;
    // The local copy; empty until a download is set up.
    public String path = "";
    public int progress;

    // A record for a track that has none.
    public static CacheItem empty() {
        // Every call returns a new record with status NONE and an empty path, so callers can
        // change it without affecting any other record.
        return new CacheItem();
    }
}
