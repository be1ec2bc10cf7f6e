/*
 * Wraps android.util.Log so each message is also kept as a timestamped entry in an in-memory
 * buffer, logdata. logdata is a public static field shared by all callers, and every level method
 * writes to it through saveData before forwarding to the platform log.
 */
package com.zalvadex.stresslocatorcommon.utils;

import java.util.Date;

public class Log {
    /**
     * Initial capacity of the buffer and the size at which it is reset.
     */
    private static final int MAX = 400000;
    public static StringBuffer logdata = new StringBuffer(MAX);

    public static void i(String tag, String msg) {
        saveData(tag, msg);
        android.util.Log.i(tag, msg);
    }

    private static void saveData(String tag, String msg) {
        Date datetime = new Date();
        // Once the buffer is within 500 characters of MAX, it is replaced by an empty one and the
        // current message is not stored, though it still reaches the platform log.
        if (logdata.length() > MAX - 500) {
            logdata = new StringBuffer(MAX);
        } else {
            // Entry layout is the Date string immediately followed by the tag with no separator,
            // then tab-dash-tab, the message and a newline.
            logdata.append(datetime.toString());
            logdata.append(tag);
            logdata.append("\t-\t");
            logdata.append(msg);
            logdata.append("\n");
        }
    }

    public static void d(String tag, String msg) {
        saveData(tag, msg);
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        saveData(tag, msg);
        android.util.Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        saveData(tag, msg);
        android.util.Log.e(tag, msg);
    }

    /**
     * The exception message is appended straight after msg with no separator; er must not be null.
     */
    public static void i(String tag, String msg, Exception er) {
        i(tag, msg + er.getMessage());
    }

    public static void d(String tag, String msg, Exception er) {
        d(tag, msg + er.getMessage());
    }

    public static void e(String tag, String msg, Exception er) {
        e(tag, msg + er.getMessage());
    }
}
