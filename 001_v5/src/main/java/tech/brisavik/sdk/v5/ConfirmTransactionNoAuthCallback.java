/*
 * Continues a transaction confirmation without extended authentication. onProceed sends the
 * owner's user, transaction id, confirmation and gibSid to the interactor, with a result callback
 * that holds a reference back to this object.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class ConfirmTransactionNoAuthCallback implements InteractionManager.ProceedCallback {
    final ConfirmTransactionNoAuthInteractorCallback owner;
    final PCNetworkInteractor interactor;

    ConfirmTransactionNoAuthCallback(ConfirmTransactionNoAuthInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.confirmTransaction(owner.user, owner.transactionId, owner.confirmation, owner.gibSid, new ConfirmTransactionNoAuthResultCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        // Failures reach the caller's callback on the callback thread, with null in the first
        // error slot.
        PCSDK.runOnCallbackThread(() -> owner.callback.error(null, error));
    }
}
