/*
 * Receives confirmation results one at a time through onNextResult, and a PCAbstractError through
 * error.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCConfirmationResult;

public interface PCMultipleConfirmationCallback {

    void onNextResult(@NonNull PCConfirmationResult result);

    void error(@NonNull PCAbstractError error);
}
