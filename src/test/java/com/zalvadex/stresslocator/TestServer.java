package com.zalvadex.stresslocator;

import com.zalvadex.stresslocatorhrv.model.Settings;

import hrvservice.HrvServiceStub;

/**
 * Starts the server stand-in once and points the app at it before Global and the classes that copy
 * the domain load, and gives the app the storage folder that MainActivity sets. Every test that
 * runs the app's screens calls it first.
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
        // Robolectric gives each test its own external storage, which FileProvider caches per run.
        Settings.appDirectory = android.os.Environment.getExternalStorageDirectory() + "/StressLocator";
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Starts the server again on its port after a test stopped it. */
    public static void restart() throws java.io.IOException {
        server = HrvServiceStub.start(Integer.parseInt(Settings.domain.substring(Settings.domain.lastIndexOf(':') + 1)));
    }

    private TestServer() {
    }
}
