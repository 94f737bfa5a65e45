/*
 * Hands out increasing int codes from a process-wide atomic counter.
 */
package com.evnotro.gurisongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, unique within the process, so that PendingIntents never replace each other. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first code is 1. The counter starts over in every new process.
        return LAST.incrementAndGet();
    }
}
