/*
 * Continues a transaction decline: onProceed sends the owner's user, transaction id and
 * declination to the interactor with a DeclineTransactionResultCallback bound to this object, and
 * error posts the failure to the owner's callback on the callback thread.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class DeclineTransactionCallback implements InteractionManager.ProceedCallback {
    final DeclineTransactionInteractorCallback owner;
    final PCNetworkInteractor interactor;

    DeclineTransactionCallback(DeclineTransactionInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.declineTransaction(owner.user, owner.transactionId, owner.declination, new DeclineTransactionResultCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(null, error));
    }
}
