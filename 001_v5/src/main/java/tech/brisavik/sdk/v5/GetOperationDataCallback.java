package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Fetches one operation once the license step passes. A license error reaches owner.callback
 * unchanged on the callback thread.
 */
class GetOperationDataCallback implements InteractionManager.ProceedCallback {
    final GetOperationDataInteractorCallback owner;
    final PCNetworkInteractor interactor;

    GetOperationDataCallback(GetOperationDataInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.getOperationData(owner.user, owner.operationId, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}
