package com.selberia.radioBlackMetal;

import java.util.concurrent.atomic.AtomicInteger;

// =================================================================================================
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    // =====================================================================================
    /**
     * A new id for each call within the process, such as a PendingIntent's request code.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
