/*
 * Hands out ids from one process-wide counter that starts at 0, so the first id is 1 and each call
 * adds one atomically.
 */
package com.ellador.dewa19;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids, for example PendingIntent request codes and notification ids.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Gives a new id on every call, from any thread.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
