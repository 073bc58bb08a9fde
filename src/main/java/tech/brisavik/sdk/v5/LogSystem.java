/*
 * Wraps android.util.Log so that each call is dropped unless static flags set through setLogging
 * allow it. Verbose calls depend on mLogVerbose and all other levels on mLoggingEnabled. Each
 * wrapper returns Log's result, or 0 when the message was suppressed.
 */
package tech.brisavik.sdk.v5;

import android.util.Log;

final class LogSystem {
    protected static boolean mLoggingEnabled = false;
    protected static boolean mLogKeyValues = false;
    protected static boolean mLogVerbose = false;

    private LogSystem() {
    }

    /**
     * Bit 1 enables general logging, bit 2 key-value logging and bit 4 verbose logging; mask 5 is
     * bits 1 and 4. Example: flag 4 sets mLoggingEnabled and mLogVerbose, flag 2 sets only
     * mLogKeyValues, and flag 0 turns everything off.
     */
    protected static void setLogging(int flag) {
        // Simple logging is also enabled by the verbose flag
        mLoggingEnabled = (flag & 5) != 0;
        mLogKeyValues = (flag & 2) != 0;
        mLogVerbose = (flag & 4) != 0;
    }

    protected static int v(String tag, String msg) {
        int res = 0;
        if (mLogVerbose) {
            res = Log.v(tag, msg);
        }
        return res;
    }

    protected static int v(String tag, String msg, Throwable tr) {
        int res = 0;
        if (mLogVerbose) {
            res = Log.v(tag, msg, tr);
        }
        return res;
    }

    protected static int d(String tag, String msg) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.d(tag, msg);
        }
        return res;
    }

    protected static int d(String tag, String msg, Throwable tr) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.d(tag, msg, tr);
        }
        return res;
    }

    protected static int i(String tag, String msg) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.i(tag, msg);
        }
        return res;
    }

    protected static int i(String tag, String msg, Throwable tr) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.i(tag, msg, tr);
        }
        return res;
    }

    protected static int w(String tag, String msg) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.w(tag, msg);
        }
        return res;
    }

    protected static int w(String tag, String msg, Throwable tr) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.w(tag, msg, tr);
        }
        return res;
    }

    protected static int w(String tag, Throwable tr) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.w(tag, tr);
        }
        return res;
    }

    /**
     * Errors use the same gate as debug and info, so nothing at all is written while logging is
     * off, not even errors.
     */
    protected static int e(String tag, String msg) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.e(tag, msg);
        }
        return res;
    }

    protected static int e(String tag, String msg, Throwable tr) {
        int res = 0;
        if (mLoggingEnabled) {
            res = Log.e(tag, msg, tr);
        }
        return res;
    }
}
