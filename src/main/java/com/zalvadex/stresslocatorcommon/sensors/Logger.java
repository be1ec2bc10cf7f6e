/*
 * Static helpers that forward a message to the project Log under a single tag; every level,
 * including warning, severe and debug, writes at info priority.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.utils.Log;

public class Logger {

    public static void logInfo(String log) {
        Log.i("STLOC-",log);
    }
    public static void logWarning(String log) {
        Log.i("STLOC-",log);
    }

    public static void logSevere(String log) {
        Log.i("STLOC-",log);
    }

    public static void logDebug(String log) {
        Log.i("STLOC-",log);
    }

    public static void logSevere(Exception ex) {
        Log.i("STLOC-",ex.getMessage());
    }
}
