package tech.brisavik.sdk.v5.utils;

import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.PCDeclination;

/**
 * All three error arguments are nullable, so handlers must check which of the device and server
 * errors is present.
 */
public interface PCDeclineCallback extends PCTaskCallback {

    /**
     * Called on successful decline operation.
     */
    void success();

    /**
     * Called on error processing decline operation.
     *
     * @param pcError       object wrapping error processed on device
     * @param pcNetError    object wrapping server error
     * @param decline       the PCDeclination object processed with error if it was passed
     */
    void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError, @Nullable PCDeclination decline);
}
