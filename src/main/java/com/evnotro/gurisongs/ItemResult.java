/*
 * Holds a stream's listener counts, bitrate and title as values set once in the constructor and
 * never changed.
 */
package com.evnotro.gurisongs;

/**
 * A live stream's statistics, as its server's status page gives them.
 */
class ItemResult {
    /**
     * A single all-zero instance with an empty title. Because empty() returns this object and
     * callers test by identity, a parsed result with the same values still counts as real data.
     */
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    /** Not 0 while a source is streaming to the server. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String description;

    ItemResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The shared "no data" result; callers compare with it by identity. */
    static ItemResult empty() {
        return EMPTY;
    }

    /** The stream's current title, "" when it has none. */
    String getDescription() {
        return description;
    }
}
