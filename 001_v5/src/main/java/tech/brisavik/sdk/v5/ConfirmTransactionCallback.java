/*
 * Continues a transaction confirmation that carries extended authentication. onProceed passes the
 * owner's user, transaction id, confirmation, extAuth and gibSid to the interactor, with a result
 * callback bound back to this object.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class ConfirmTransactionCallback implements InteractionManager.ProceedCallback {
    final ConfirmTransactionInteractorCallback owner;
    final PCNetworkInteractor interactor;

    ConfirmTransactionCallback(ConfirmTransactionInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.confirmTransaction(owner.user, owner.transactionId, owner.confirmation, owner.extAuth, owner.gibSid, new ConfirmTransactionResultCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        // The null fills the first error slot of the caller's callback.
        PCSDK.runOnCallbackThread(() -> owner.callback.error(null, error));
    }
}
