package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ConfirmationCallback implements PCMultipleProcessingCallback {
    final PCMultipleConfirmationCallback callback;
    final PCExtendedAuth extAuth;
    final PCUser user;
    final ScoringSettings scoringSettings;

    ConfirmationCallback(PCMultipleConfirmationCallback callback,
                         PCExtendedAuth extAuth,
                         PCUser user,
                         ScoringSettings scoringSettings)
    {
        this.callback = callback;
        this.extAuth = extAuth;
        this.user = user;
        this.scoringSettings = scoringSettings;
    }

    @Override
    public void onNextConfirmationResult(final PCConfirmationResult result) {
        if (result.error != null) {
            PCSDK.runCallback(() -> callback.onNextResult(result));
            return;
        }

        PCGeneralCallback generalCallback = new PCGeneralCallback() {
            @Override
            public void success() {
                Logger.logInfo("PCTransactionsManager", "Confirmed transaction " + result.transaction.transactionId);
                result.transaction.deleteBinaryData();
                result.error = null;
                PCSDK.runCallback(() -> callback.onNextResult(result));
            }

            @Override
            public void error(PCError confError, PCNetError netError) {
                Logger.logError("PCTransactionsManager", "Failed to confirm transaction " + result.transaction.transactionId);
                result.error = confError != null ? confError : netError;
                PCSDK.runCallback(() -> callback.onNextResult(result));
            }

            @Override
            public void onTaskCreated(PCTask task) {
            }

            @Override
            public void onTaskCancelled() {
                Logger.logInfo("PCTransactionsManager", "Interrupted confirmation of transaction " + result.transaction.transactionId);
                result.error = new PCNetError(12);
                PCSDK.runCallback(() -> callback.onNextResult(result));
            }
        };

        if (extAuth == null) {
            PCSDK.getInstance().interactionManager.confirmTransaction(user,
                    result.transaction.getTransactionId(), result.confirmation, scoringSettings == null ? null : scoringSettings.getGibSID(), generalCallback);
        } else {
            PCSDK.getInstance().interactionManager.confirmTransactionWithAuth(user,
                    result.transaction.getTransactionId(), result.confirmation, extAuth, scoringSettings == null ? null : scoringSettings.getGibSID(), generalCallback);
        }
    }

    @Override
    public void onNextDeclinationResult(PCDeclinationResult result) {
        Logger.logError("PCTransactionsManager", "Suddenly got declination result while waiting for confirmations only");
        PCSDK.runCallback(() -> callback.error(new PCError(37)));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }
}
