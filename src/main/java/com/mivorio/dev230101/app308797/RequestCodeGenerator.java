package com.mivorio.dev230101.app308797;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents never match an older one.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
