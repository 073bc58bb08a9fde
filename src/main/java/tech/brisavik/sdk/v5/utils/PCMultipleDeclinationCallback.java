/*
 * Receives declination results one at a time through onNextResult, and a PCAbstractError through
 * error.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCDeclinationResult;

public interface PCMultipleDeclinationCallback {

    void onNextResult(@NonNull PCDeclinationResult result);

    void error(@NonNull PCAbstractError error);
}
