package com.ixlerel.dev6880.app709388;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one per call, so that no two of them replace
 * each other.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
