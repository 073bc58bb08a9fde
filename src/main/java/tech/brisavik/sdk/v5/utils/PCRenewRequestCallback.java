/*
 * Plain callback used by PCKeysProcessor.renew; it delivers a non-null PCRenewRequest or a
 * PCAbstractError.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCRenewRequest;

public interface PCRenewRequestCallback {

    void success(@NonNull PCRenewRequest renewRequest);

    void error(@NonNull PCAbstractError error);
}
