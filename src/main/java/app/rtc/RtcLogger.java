/*
 * Writes RTC log messages under one tag through a process-wide singleton with a shared debug
 * switch. Info and warning messages are dropped while the switch is off. Errors are always
 * written, but the throwable is attached only when debug is on. logErrorWithDefaults replaces the
 * throwable with null when bit 2 of the mask is set, so callers can leave the throwable out.
 */
package app.rtc;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Logging for RTC; info and warnings are only written while debug logging is enabled.
 */
public final class RtcLogger {

    public static final RtcLogger INSTANCE = new RtcLogger();

    private static final String TAG = "LiveSDK.RTC";
    /**
     * volatile makes a change made on one thread visible to logging calls on other threads without
     * a lock.
     */
    public static volatile boolean debugEnabled = false;

    public final void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public final void logInfo(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!debugEnabled) {
            return;
        }
        Log.i(TAG, msg);
    }

    public final void logWarning(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!debugEnabled) {
            return;
        }
        Log.w(TAG, msg);
    }

    public static void logErrorWithDefaults(RtcLogger logger, String msg, Throwable throwable, int mask, Object marker) {
        if ((mask & 2) != 0) {
            throwable = null;
        }
        logger.logError(msg, throwable);
    }

    public final void logError(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        // With debug off, the error line is still written but its stack trace is left out.
        if (!debugEnabled || throwable == null) {
            Log.e(TAG, msg);
            return;
        }
        Log.e(TAG, msg, throwable);
    }
}
