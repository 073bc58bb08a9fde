package tech.brisavik.sdk.v5.utils;

import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.PCConfirmation;

/**
 * All three error arguments are nullable; the confirmation is present only when one was passed in.
 */
public interface PCSignCallback extends PCTaskCallback{

    /**
     * Called on successful signature processing.
     */
    void success();

    /**
     * Called on error processing signatures.
     *
     * @param PCError       object wrapping error processed on device
     * @param PCNetError    object wrapping server error
     * @param _confirmation the PCConfirmation object associated with error if it was passed
     */
    void error(@Nullable PCError PCError, @Nullable PCNetError PCNetError, @Nullable PCConfirmation _confirmation);
}
