package tech.brisavik.sdk.v5.utils;

import androidx.annotation.Nullable;

/**
 * Callback for the auto-signer's operations.
 */
public interface PCAutoSignerCallback extends PCTaskCallback {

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
