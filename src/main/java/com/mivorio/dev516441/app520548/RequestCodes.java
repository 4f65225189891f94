package com.mivorio.dev516441.app520548;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so that the pending intents of different tracks are not merged
 */
public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
