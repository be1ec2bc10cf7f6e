/*
 * Application subclass whose onCreate only calls the framework's implementation.
 */
package com.zalvadex.stresslocator.view;

import android.app.Application;

public class StressLocatorFree extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
