package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCUserBackupData;

/**
 * Errors come through the inherited two-argument error method; success carries the serialized
 * backup.
 */
public interface PCUserBackupCallback extends PCErrorsCallback {

    /**
     * Called on successful user backup.
     *
     * @param userBackup PCUserBackupData object with serialized user information
     */
    void success(@NonNull PCUserBackupData userBackup);
}
