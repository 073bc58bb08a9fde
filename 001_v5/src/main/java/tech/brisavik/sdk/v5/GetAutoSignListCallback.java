package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Fetches the auto-sign list once the license step passes. A license error reaches owner.callback
 * unchanged on the callback thread.
 */
class GetAutoSignListCallback implements InteractionManager.ProceedCallback {
    final GetAutoSignListInteractorCallback owner;
    final PCNetworkInteractor interactor;

    GetAutoSignListCallback(GetAutoSignListInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.getAutoSignTransactionList(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}
