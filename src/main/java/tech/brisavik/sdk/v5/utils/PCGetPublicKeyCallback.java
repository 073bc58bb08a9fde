/*
 * Plain callback, not a task callback, that delivers public key bytes or a PCAbstractError.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

public interface PCGetPublicKeyCallback {
    void success(@NonNull byte[] publicKey);

    void error(@NonNull PCAbstractError error);
}
