/*
 * Polls a condition while advancing the main looper 50 ms of clock per round and sleeping 10 ms,
 * failing with "timed out" after 20 real seconds.
 */
package com.camcameradoc.scanner;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Waits, running the main looper, for work that the app does on its own threads (image loaders,
 * PDF tasks) to show its result.
 */
public final class Waiting {

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition is found false, so a condition that
            // is already true returns at once.
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
