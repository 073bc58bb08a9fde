/*
 * Defers fetching a transaction's binary data until a network interactor is known, then starts the
 * license check with this object and that interactor.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching a transaction's binary data until the interactor is known, then
 * runs the license check with BinaryDataLicenseCallback. A detection failure is posted to callback
 * via PCSDK.runCallback.
 */
class BinaryDataRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCTransaction transaction;
    final PCGetTransactionBinaryDataCallback callback;
    final PCUser user;

    BinaryDataRequest(InteractionManager interactionManager, PCTransaction transaction, PCGetTransactionBinaryDataCallback callback, PCUser user) {
        this.interactionManager = interactionManager;
        this.transaction = transaction;
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        // The license check needs the user, which is why it is kept here beside the transaction.
        interactionManager.checkLicenseAsync(interactor, user, new BinaryDataLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // Only the network error is reported; the first argument to the callback is null.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
