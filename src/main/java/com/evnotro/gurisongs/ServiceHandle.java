/*
 * Declares the callback for cache status changes, which passes the record's key and its new
 * status.
 */
package com.evnotro.gurisongs;

/**
 * What AudioCacheService is to its clients. A StatusListener hears every status change of a
 * track's cache record.
 */
public interface ServiceHandle {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
