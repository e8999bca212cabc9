/*
 * Counts up from zero in one atomic integer shared by the process, so the first id is 1 and
 * concurrent callers never receive the same id.
 */
package com.renremex.music.wahyudev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide increasing ids, used as notification ids and PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
