package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

/**
 * Receives generated credentials as an encoded string, or an error, along with task creation and
 * cancellation events.
 */
public interface PCCredentialsCallback extends PCTaskCallback {

    /**
     * Called on successful credentials generation
     *
     * @param credentials encoded credentials data
     */
    void success(@NonNull String credentials);

    /**
     * Called on error processing
     *
     * @param error An object containing information about occurred error
     */
    void error(@NonNull PCAbstractError error);
}
