package com.mivorio.dev842139.app994730;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent matching ignores extras, so each one that
 * carries its own extras needs a code of its own.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
