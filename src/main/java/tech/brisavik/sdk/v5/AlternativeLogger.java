/*
 * Routes every log level, verbose through error, with and without a throwable, to the matching
 * android.util.Log call with the same arguments, and passes back Log's int result. Because each
 * method is a default, an implementation only overrides the levels it wants to redirect, and the
 * rest keep writing to the platform log.
 */
package tech.brisavik.sdk.v5;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * An interface to use an alternative logger implementation instead of one provided by the default
 * android implementation.
 */
public interface AlternativeLogger {
    /**
     * The single-letter names follow android.util.Log, so a call written for Log reads the same
     * against this interface.
     */
    default int v(@NonNull String tag, @NonNull String msg) {
        return Log.v(tag, msg);
    }

    default int v(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        return Log.v(tag, msg, throwable);
    }

    default int d(@NonNull String tag, @NonNull String msg) {
        return Log.d(tag, msg);
    }

    default int d(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        return Log.d(tag, msg, throwable);
    }

    default int i(@NonNull String tag, @NonNull String msg) {
        return Log.i(tag, msg);
    }

    default int i(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        return Log.i(tag, msg, throwable);
    }

    default int w(@NonNull String tag, @NonNull String msg) {
        return Log.w(tag, msg);
    }

    default int w(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        return Log.w(tag, msg, throwable);
    }

    default int e(@NonNull String tag, @NonNull String msg) {
        return Log.e(tag, msg);
    }

    default int e(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        return Log.e(tag, msg, throwable);
    }
}
