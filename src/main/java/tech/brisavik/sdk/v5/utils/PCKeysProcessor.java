/*
 * Key operations for one user: processing transactions to confirm or decline, building a renew
 * request from a code, and fetching the public key.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tech.brisavik.sdk.v5.PCTransaction;
import tech.brisavik.sdk.v5.PCUser;

public interface PCKeysProcessor {
    /**
     * Both transaction lists may be null; the callback reports confirmation and declination
     * results through separate methods.
     */
    void process(@NonNull PCUser user, @Nullable List<PCTransaction> transactionsToConfirm, @Nullable List<PCTransaction> transactionsToDecline, @NonNull PCMultipleProcessingCallback callback);

    void renew(@NonNull PCUser user, @NonNull PCTransaction transaction, @NonNull String renewCode, @NonNull PCRenewRequestCallback callback);

    void getPublicKey(@NonNull PCUser user, @NonNull PCGetPublicKeyCallback callback);
}
