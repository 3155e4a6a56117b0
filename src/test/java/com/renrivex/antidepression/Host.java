package com.renrivex.antidepression;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part for tests and the start: the replacement API server on this machine, with the
 * app's server setting pointed at it, and waiting for the app's background work.
 */
public final class Host {

    private static ApiServer sServer;

    public static synchronized ApiServer server() {
        if (sServer == null) {
            try {
                sServer = new ApiServer(new File("stubs/server/data"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("antidepression.server", "http://127.0.0.1:" + sServer.getPort());
        }
        return sServer;
    }

    /**
     * Runs the main looper until the condition holds; background threads run meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
