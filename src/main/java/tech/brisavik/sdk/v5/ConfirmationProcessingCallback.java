/*
 * Turns each confirmation result from a multi-transaction run into a server confirmation request,
 * then reports the outcome to the caller's PCMultipleConfirmationCallback. A result that already
 * carries an error is passed straight on; otherwise the confirmation goes through the SDK
 * interaction manager, and the result is delivered once that request succeeds, fails or is
 * cancelled. A declination result or an overall error ends the run through callback.error. Every
 * caller notification is handed to PCSDK.runCallback rather than invoked directly.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ConfirmationProcessingCallback implements PCMultipleProcessingCallback {
    private static final String TAG = "PCTransactionsManager";

    final PCMultipleConfirmationCallback callback;
    final PCExtendedAuth extAuth;
    final PCUser user;
    final ScoringSettings scoringSettings;

    ConfirmationProcessingCallback(PCMultipleConfirmationCallback callback, PCExtendedAuth extAuth, PCUser user, ScoringSettings scoringSettings) {
        this.callback = callback;
        this.extAuth = extAuth;
        this.user = user;
        this.scoringSettings = scoringSettings;
    }

    @Override
    public void onNextConfirmationResult(PCConfirmationResult result) {
        if (result.error != null) {
            // Results that failed earlier skip the server round-trip and reach the caller
            // unchanged.
            PCSDK.runCallback(() -> callback.onNextResult(result));
        } else {
            PCGeneralCallback confirmCallback = new PCGeneralCallback() {
                @Override
                public void success() {
                    Logger.logDebug(TAG, "Confirmed transaction " + result.transaction.transactionId);
                    // Binary data is dropped only after the server accepted the confirmation, so
                    // failed or cancelled transactions keep it.
                    result.transaction.deleteBinaryData();
                    result.error = null;
                    PCSDK.runCallback(() -> callback.onNextResult(result));
                }

                @Override
                public void error(PCError error, PCNetError netError) {
                    Logger.logError(TAG, "Failed to confirm transaction " + result.transaction.transactionId);
                    // A server-side PCError takes precedence over the network error when both are
                    // present.
                    result.error = error != null ? error : netError;
                    PCSDK.runCallback(() -> callback.onNextResult(result));
                }

                @Override
                public void onTaskCreated(PCTask task) {}

                @Override
                public void onTaskCancelled() {
                    Logger.logDebug(TAG, "Interrupted confirmation of transaction " + result.transaction.transactionId);
                    // Cancellation still yields one result for this transaction, marked with a
                    // fixed PCNetError code, so the caller is not left waiting.
                    result.error = new PCNetError(12);
                    PCSDK.runCallback(() -> callback.onNextResult(result));
                }
            };
            // The extended-auth variant is chosen only when extAuth was supplied; both variants
            // send the same GibSID, which is null when no scoring settings were given.
            if (extAuth == null) {
                PCSDK.getInstance().interactionManager.confirmTransaction(user, result.transaction.getTransactionId(), result.confirmation, scoringSettings == null ? null : scoringSettings.getGibSID(), confirmCallback);
            } else {
                PCSDK.getInstance().interactionManager.confirmTransactionWithAuth(user, result.transaction.getTransactionId(), result.confirmation, extAuth, scoringSettings == null ? null : scoringSettings.getGibSID(), confirmCallback);
            }
        }
    }

    @Override
    public void onNextDeclinationResult(PCDeclinationResult result) {
        // This callback only expects confirmations, so a declination is treated as a protocol
        // error: the result is not processed and the caller gets a fixed PCError code.
        Logger.logError(TAG, "Suddenly got declination result while waiting for confirmations only");
        PCSDK.runCallback(() -> {
            callback.error(new PCError(37));
        });
    }

    @Override
    public void error(PCAbstractError error) {
        // A failure of the whole run is forwarded as is, without touching any per-transaction
        // result.
        PCSDK.runCallback(() -> {
            callback.error(error);
        });
    }
}
