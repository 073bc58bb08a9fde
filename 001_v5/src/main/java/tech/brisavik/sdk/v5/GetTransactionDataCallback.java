/*
 * Continues a transaction data request: onProceed asks the interactor for the owner's transaction
 * with a result callback bound to this object, and error posts the failure on the callback thread
 * to the single-argument error of the owner's callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetTransactionDataCallback implements InteractionManager.ProceedCallback {
    final GetTransactionDataInteractorCallback owner;
    final PCNetworkInteractor interactor;

    GetTransactionDataCallback(GetTransactionDataInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.getTransactionData(owner.user, owner.transactionId, new GetTransactionDataResultCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}
