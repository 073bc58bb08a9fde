/*
 * Plain callback, not a task callback, with a success that carries no data and a PCAbstractError
 * failure.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

public interface PCStoreCallback{
    void success();

    void error(@NonNull PCAbstractError error);
}
