package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import java.util.List;

import tech.brisavik.sdk.v5.PCConfirmationResult;
import tech.brisavik.sdk.v5.PCDeclinationResult;
import tech.brisavik.sdk.v5.PCOperation;

/**
 * Unlike the multiple-processing callbacks, results are delivered once, as two complete lists
 * alongside the processed operation. Both lists are annotated non-null.
 */
public interface PCProcessOperationCallback extends PCTaskCallback{

    /**
     * Called on successful operation processing.
     *
     * @param operation the processed operation
     * @param confirmations results of processed confirmations
     * @param declinations results of processed declinations
     */
    void result(@NonNull PCOperation operation, @NonNull List<PCConfirmationResult> confirmations, @NonNull List<PCDeclinationResult> declinations);

    /**
     * Called on failure
     *
     * @param error an object containing information about occurred error
     */
    void error(@NonNull PCAbstractError error);
}
