package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

/**
 * Reports the outcome of activation; task events come from PCTaskCallback.
 */
public interface PCActivateCallback extends  PCTaskCallback {

    /**
     * Called on successful activation
     */
    void success();

    /**
     * Called on activation error
     *
     * @param error An object containing information about occurred error
     */
    void error(@NonNull PCAbstractError error);
}
