package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCUser;

/**
 * Errors come through the two-argument error method inherited from PCErrorsCallback.
 */
public interface PCRestoreCallback extends PCErrorsCallback{

    /**
     * Called on successful restore.
     *
     * @param newUser the restored user
     */
    void success(@NonNull PCUser newUser);
}
