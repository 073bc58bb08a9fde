/*
 * Plain callback with a success that carries no data and a failure that carries a PCAbstractError.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

public interface PCAuthCallback {
    void success();

    void error(@NonNull PCAbstractError errors);
}
