package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Fetches the transaction list once the license step passes. A license error reaches
 * owner.callback unchanged on the callback thread.
 */
class GetTransactionListCallback implements InteractionManager.ProceedCallback {
    final GetTransactionListInteractorCallback owner;
    final PCNetworkInteractor interactor;

    GetTransactionListCallback(GetTransactionListInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.getTransactionList(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}
