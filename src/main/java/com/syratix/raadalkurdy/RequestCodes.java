package com.syratix.raadalkurdy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents, so each keeps its own extras.
 */
public class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.incrementAndGet();
    }
}
