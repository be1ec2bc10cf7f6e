/*
 * Declares an Android Service with no behaviour of its own; onBind returns null, so clients cannot
 * bind to it.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class LoggingService extends Service {
    public LoggingService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
