/*
 * Plain callback that delivers a non-null PCUser, or a non-null concrete PCError on failure.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCUser;

public interface PCMigrationCallback {
    void success(@NonNull PCUser user);

    void error(@NonNull PCError error);
}
