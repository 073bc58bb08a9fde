/*
 * Forms the last link of the fetch-transaction chain, reached through
 * TransactionDataLicenseCallback. It reads the request, user, transaction id and interactor back
 * through owner and relays each event to the caller's PCGetTransactionCallback through
 * PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Result of fetching one transaction, passed on to request.callback through PCSDK.runCallback. An
 * error first goes through InteractionManager.checkTransactionStatus, which may replace it with a
 * more specific one.
 */
class TransactionDataCallback implements PCGetTransactionCallback {
    final TransactionDataLicenseCallback owner;

    TransactionDataCallback(TransactionDataLicenseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void success(PCTransaction transaction) {
        PCSDK.runCallback(() -> owner.request.callback.success(transaction));
    }

    @Override
    public void error(PCNetError error) {
        // The lambda posts statusError, the error chosen by checkTransactionStatus, not the
        // original error, so the caller sees only the checked result.
        PCGetTransactionCallback callback = owner.request.callback;
        owner.request.interactionManager.checkTransactionStatus(owner.interactor, owner.request.user, owner.request.transactionId, error,
                statusError -> PCSDK.runCallback(() -> callback.error(statusError)));
    }

    @Override
    public void onTaskCreated(PCTask task) {
        PCSDK.runCallback(() -> owner.request.callback.onTaskCreated(task));
    }

    @Override
    public void onTaskCancelled() {
        PCSDK.runCallback(owner.request.callback::onTaskCancelled);
    }
}
