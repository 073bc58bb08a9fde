/*
 * Routes SDK log calls through a replaceable AlternativeLogger. The default writes to Android Log
 * under one fixed tag and puts the caller's tag in brackets at the start of the message. setLevel
 * turns bit flags into on/off switches, and each logX method checks its switch before calling the
 * matching logger method, returning 0 when the call is skipped. Logging stays off until setLevel
 * enables it, because every switch starts false.
 */
package tech.brisavik.sdk.v5;

import android.util.Log;

/**
 * Logger.
 *
 * Allows variability of logging level and using alternative logging handler.
 *
 */

abstract class Logger {
    static AlternativeLogger logger;
    static boolean verboseEnabled = false;
    static boolean debugEnabled = false;
    static boolean errorEnabled = false;

    static void setLevel(int flags) {
        // Bits 1 and 4 both enable debug output. So flags 4 turns on debug and verbose together,
        // flags 1 turns on only debug, and flags 2 sets only the error switch.
        debugEnabled = (flags & 5) != 0;
        errorEnabled = (flags & 2) != 0;
        verboseEnabled = (flags & 4) != 0;
    }

    /**
     * The initializer assigns the same instance to logger, which makes Android logging the default
     * until logger is replaced.
     */
    static AlternativeLogger androidLogger = logger = new AlternativeLogger() {
        private final String androidLoggerTag = "PCSDK";
        @Override
        public int v(String tag, String message) {
            // A call with tag Net and message ok is written as [Net] ok under the tag PCSDK.
            return Log.v(androidLoggerTag, '[' + tag + "] " + message);
        }

        @Override
        public int v(String tag, String message, Throwable throwable) {
            return Log.v(androidLoggerTag, '[' + tag + "] " + message, throwable);
        }

        @Override
        public int d(String tag, String message) {
            return Log.d(androidLoggerTag, '[' + tag + "] " + message);
        }

        @Override
        public int d(String tag, String message, Throwable throwable) {
            return Log.d(androidLoggerTag, '[' + tag + "] " + message, throwable);
        }

        @Override
        public int i(String tag, String message) {
            return Log.i(androidLoggerTag, '[' + tag + "] " + message);
        }

        @Override
        public int i(String tag, String message, Throwable throwable) {
            return Log.i(androidLoggerTag, '[' + tag + "] " + message, throwable);
        }

        @Override
        public int w(String tag, String message) {
            return Log.w(androidLoggerTag, '[' + tag + "] " + message);
        }

        @Override
        public int w(String tag, String message, Throwable throwable) {
            return Log.w(androidLoggerTag, '[' + tag + "] " + message, throwable);
        }

        @Override
        public int e(String tag, String message) {
            return Log.e(androidLoggerTag, '[' + tag + "] " + message);
        }

        @Override
        public int e(String tag, String message, Throwable throwable) {
            return Log.e(androidLoggerTag, '[' + tag + "] " + message, throwable);
        }
    };

    static int logVerbose(String tag, String message) {
        // Verbose is gated by verboseEnabled, and all the methods below are gated by debugEnabled.
        // Each returns the logger's result, or 0 when skipped.
        return verboseEnabled ? logger.v(tag, message) : 0;
    }
    static int logDebug(String tag, String message) {
        return debugEnabled ? logger.d(tag, message) : 0;
    }
    static int logInfo(String tag, String message) {
        return debugEnabled ? logger.i(tag, message) : 0;
    }
    static int logWarning(String tag, String message) {
        return debugEnabled ? logger.w(tag, message) : 0;
    }
    static int logWarningWithThrowable(String tag, String message, Throwable throwable) {
        return debugEnabled ? logger.w(tag, message, throwable) : 0;
    }
    static int logError(String tag, String message) {
        return debugEnabled ? logger.e(tag, message) : 0;
    }
    static int logErrorWithThrowable(String tag, String message, Throwable throwable) {
        return debugEnabled ? logger.e(tag, message, throwable) : 0;
    }
}
