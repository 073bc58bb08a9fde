/*
 * Mirrors the confirmation handler for declinations: each declination result that arrives without
 * an error is sent to the server through the interaction manager, and the outcome is reported to
 * the caller's PCMultipleDeclinationCallback. No extended auth or scoring data is involved. A
 * stray confirmation result or an overall error ends the run via callback.error, and all
 * notifications pass through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class DeclinationProcessingCallback implements PCMultipleProcessingCallback {
    private static final String TAG = "PCTransactionsManager";

    final PCMultipleDeclinationCallback callback;
    final PCUser user;

    DeclinationProcessingCallback(PCMultipleDeclinationCallback callback, PCUser user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onNextConfirmationResult(PCConfirmationResult result) {
        Logger.logError(TAG, "Suddenly got confirmation result while waiting for declinations only");
        // Only declinations are expected here, so a confirmation is rejected with a fixed PCError
        // code and its data is ignored.
        PCSDK.runCallback(() -> callback.error(new PCError(37)));
    }

    @Override
    public void onNextDeclinationResult(PCDeclinationResult result) {
        if (result.error != null) {
            // Results that already failed are forwarded without contacting the server.
            PCSDK.runCallback(() -> callback.onNextResult(result));
        } else {
            PCSDK.getInstance().interactionManager.declineTransaction(user, result.transaction.getTransactionId(), result.declination, new PCGeneralCallback() {
                @Override
                public void success() {
                    // Local binary data is removed only once the server accepted the declination.
                    result.transaction.deleteBinaryData();
                    result.error = null;
                    PCSDK.runCallback(() -> callback.onNextResult(result));
                }

                @Override
                public void error(PCError error, PCNetError netError) {
                    // A server PCError is preferred over the network error when both exist.
                    result.error = error != null ? error : netError;
                    PCSDK.runCallback(() -> callback.onNextResult(result));
                }

                @Override
                public void onTaskCreated(PCTask task) {}

                @Override
                public void onTaskCancelled() {
                    // A cancelled request still produces a result for this transaction, marked
                    // with a fixed PCNetError code.
                    result.error = new PCNetError(12);
                    PCSDK.runCallback(() -> callback.onNextResult(result));
                }
            });
        }
    }

    @Override
    public void error(PCAbstractError error) {
        // A run-level failure is passed to the caller unchanged.
        PCSDK.runCallback(() -> {
            callback.error(error);
        });
    }
}
