/*
 * Application subclass whose onCreate does nothing beyond the superclass call.
 */
package com.zalvadex.stresslocator.view;

import android.app.Application;

public class StressLocatorPro extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
