package com.AlteZo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so PendingIntents that differ only in their extras
 * are not taken for one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
