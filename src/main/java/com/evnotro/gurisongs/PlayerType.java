/*
 * Names the playback kind. STREAM is its only value.
 */
package com.evnotro.gurisongs;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
