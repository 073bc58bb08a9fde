/*
 * Applies the request chain to the transaction list. user and callback outlive the asynchronous
 * interactor lookup, and onInteractor passes this object with the interactor to
 * TransactionListLicenseCallback, which continues after the license check.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching the transaction list until the interactor is known, then runs the
 * license check with TransactionListLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class TransactionListRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCListTransactionsCallback callback;

    TransactionListRequest(InteractionManager interactionManager, PCUser user, PCListTransactionsCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        // The interactor goes to the license callback as an argument because this class has no
        // field for it.
        interactionManager.checkLicenseAsync(interactor, user, new TransactionListLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }
}
