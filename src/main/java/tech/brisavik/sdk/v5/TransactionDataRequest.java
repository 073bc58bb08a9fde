/*
 * Applies the request chain to fetching one transaction. transactionId is held here while the
 * interactor is looked up, and onInteractor hands this object and the interactor to
 * TransactionDataLicenseCallback. TransactionDataCallback later reads these fields back through
 * that callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching one transaction until the interactor is known, then runs the
 * license check with TransactionDataLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class TransactionDataRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String transactionId;
    final PCGetTransactionCallback callback;

    TransactionDataRequest(InteractionManager interactionManager, PCUser user, String transactionId, PCGetTransactionCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.transactionId = transactionId;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new TransactionDataLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A lookup failure goes straight to the caller, without the transaction status check that
        // TransactionDataCallback applies to later errors.
        PCSDK.runCallback(() -> callback.error(error));
    }
}
