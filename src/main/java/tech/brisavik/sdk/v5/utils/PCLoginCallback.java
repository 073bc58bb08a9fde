/*
 * Task callback with a success that carries no data and a non-null PCAbstractError on failure.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

public interface PCLoginCallback extends PCTaskCallback {
    void success();

    void error(@NonNull PCAbstractError errors);
}
