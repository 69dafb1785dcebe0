/*
 * Formats messages with US-locale printf rules and sends them to the Android log under one fixed
 * tag. It also logs heap usage and formats timestamps. Each log method catches any Throwable from
 * formatting or logging and prints its stack trace, so a mismatched format string does not reach
 * the caller.
 */
package com.torvonix;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Locale;

public class DebugLog {

    /**
     * Every log call uses this one tag, so filtering the log by it shows all output from these
     * helpers.
     */
    private static String myTag = "uvc-2";

    public static void logError(String fmt, Object... args) {
        try {
            // A null format logs the literal text "null" rather than throwing from String.format.
            if (fmt == null) {
                Log.e(myTag, "null");
            } else {
                // Locale.US keeps the decimal separator a dot in values like %.2f, whatever the
                // device locale is.
                String msg = String.format(Locale.US, fmt, args);
                Log.e(myTag, msg);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void logInfo(String fmt, Object... args) {

        try {
            if (fmt == null) {
                Log.i(myTag, "null");
            } else {
                String msg = String.format(Locale.US, fmt, args);
                Log.i(myTag, msg);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void logWarning(String fmt, Object... args) {
        try {
            if (fmt == null) {
                Log.w(myTag, "null");
            } else {
                String msg = String.format(Locale.US, fmt, args);
                Log.w(myTag, msg);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void logMemoryStats() {
        // Dividing by 1024*1024 turns bytes into megabytes; for example, 268435456 bytes becomes
        // 256.00 MB.
        float totalMB = (float) Runtime.getRuntime().totalMemory() / (1024.0f * 1024.0f);
        float maxMB = (float) Runtime.getRuntime().maxMemory() / (1024.0f * 1024.0f);
        float freeMB = (float) Runtime.getRuntime().freeMemory() / (1024.0f * 1024.0f);
        // Used memory is the heap allocated so far minus its free part; with a 64 MB heap and 16
        // MB free, 48 MB is reported.
        float usedMB = totalMB - freeMB;
        DebugLog.logInfo("java vm stats: used: %.2f MB free: %.2f MB, heap: %.2f/%.2f MB ",
                usedMB, freeMB, totalMB, maxMB);
    }

    public static String formatTimestamp(long timeMS) {
        // The pattern has no separators inside the time part, which gives a compact,
        // file-name-friendly stamp from milliseconds since the epoch.
        return DateFormat.format("yyyy-MM-dd-kkmmss", timeMS).toString();
    }
}
