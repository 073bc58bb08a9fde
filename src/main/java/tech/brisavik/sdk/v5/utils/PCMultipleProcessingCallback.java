/*
 * Callback given to PCKeysProcessor.process; it takes confirmation and declination results one per
 * call through separate methods, plus a PCAbstractError.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDeclinationResult;

public interface PCMultipleProcessingCallback {
    void error(@NonNull PCAbstractError error);

    void onNextConfirmationResult(@NonNull PCConfirmationResult result);

    void onNextDeclinationResult(@NonNull PCDeclinationResult result);
}
