/*
 * Static logging helpers that send info, warning and error messages to logcat at the matching
 * priority, while trace, enter, exit, debug and checkIf discard their input. The Throwable
 * overloads log the message first and then print the stack trace to standard error.
 */
package com.dorravio.simchanger;

import android.util.Log;

public class DcmLog {

    public static final boolean ENABLE_LOG_DEBUG = false;

    enum LogLevel {
        DOCOMO_LOG_LEVEL_ERROR,		//!< Log Level Error
        DOCOMO_LOG_LEVEL_WARNING,	//!< Log Level Warning
        DOCOMO_LOG_LEVEL_INFO,		//!< Log Level Info
        DOCOMO_LOG_LEVEL_DEBUG,		//!< Log Level Debug
        DOCOMO_LOG_LEVEL_VERBOSE,	//!< Log Level Verbose
    }

    /**
     * Each LogLevel constant maps to the android.util.Log call of the same severity; only the
     * info, warning and error levels are used by the methods here.
     */
    private static void logByLevel(LogLevel level, String tag, String msg) {
        switch (level) {
            case DOCOMO_LOG_LEVEL_ERROR:
                Log.e(tag, msg);
                break;
            case DOCOMO_LOG_LEVEL_WARNING:
                Log.w(tag, msg);
                break;
            case DOCOMO_LOG_LEVEL_INFO:
                Log.i(tag, msg);
                break;
            case DOCOMO_LOG_LEVEL_DEBUG:
                Log.d(tag, msg);
                break;
            case DOCOMO_LOG_LEVEL_VERBOSE:
                Log.v(tag, msg);
                break;
        }
    }


    public static final void trace(String tag, String body) {}

    public static final void enter(String tag, String body) {}

    public static final void exit(String tag, String body) {}

    public static final void debug(String tag, String body) {
    }

    public static final void checkIf(String tag, String body) {
    }

    public static final void info(String tag, String body) {
        logByLevel(LogLevel.DOCOMO_LOG_LEVEL_INFO, tag, body);
    }

    public static final void warning(String tag, String body) {
        logByLevel(LogLevel.DOCOMO_LOG_LEVEL_WARNING, tag, body);
    }

    /**
     * A null tr throws NullPointerException after the message has already been logged.
     */
    public static final void warning(String tag, String body, Throwable tr) {
        warning(tag, body);
        tr.printStackTrace();
    }

    public static final void error(String tag, String body) {
        logByLevel(LogLevel.DOCOMO_LOG_LEVEL_ERROR, tag, body);
    }

    public static final void error(String tag, String body, Throwable tr) {
        error(tag, body);
        tr.printStackTrace();
    }
}
