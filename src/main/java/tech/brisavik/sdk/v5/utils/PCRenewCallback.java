/*
 * Task callback that delivers a non-null PCUser on success or a non-null PCAbstractError on
 * failure.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCUser;

public interface PCRenewCallback extends PCTaskCallback {

    void success(@NonNull PCUser user);

    void error(@NonNull PCAbstractError error);
}
