package com.zalvadex.stresslocator;

import com.zalvadex.stresslocatorhrv.model.Settings;

import hrvservice.HrvServiceStub;

/**
 * Starts the server stand-in once and points the app at it before Global and the classes that copy
 * the domain load. Every test that runs the app's screens calls it first.
 */
public final class TestServer {
    private static HrvServiceStub server;

    public static HrvServiceStub get() {
        if (server == null) {
            try {
                server = HrvServiceStub.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            Settings.domain = server.url();
        }
        return server;
    }

    private TestServer() {
    }
}
