package tech.brisavik.sdk.v5.utils;

import androidx.annotation.Nullable;

/**
 * Base for callbacks that can fail on the device or at the server.
 */
public interface PCErrorsCallback extends PCTaskCallback {

    /**
     * Called on error.
     *
     * @param pcError       object wrapping error processed on device
     * @param pcNetError    object wrapping server error
     */
    void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError);
}
