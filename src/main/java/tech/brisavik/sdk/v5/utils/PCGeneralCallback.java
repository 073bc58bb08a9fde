package tech.brisavik.sdk.v5.utils;

import androidx.annotation.Nullable;

/**
 * Callback for operations that either succeed with no result or fail on the device or at the server.
 */
public interface PCGeneralCallback extends PCTaskCallback {

    /**
     * Called when the operation succeeded.
     */
    void success();

    /**
     * Called on error.
     *
     * @param pcError       object wrapping error processed on device
     * @param pcNetError    object wrapping server error
     */
    void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError);
}
