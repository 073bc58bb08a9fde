package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Fetches binary data once the license step passes. A license error is posted to the callback
 * thread with the PCError argument null.
 */
class GetBinaryDataCallback implements InteractionManager.ProceedCallback {
    final GetBinaryDataInteractorCallback owner;
    final PCNetworkInteractor interactor;

    GetBinaryDataCallback(GetBinaryDataInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.getTransactionBinaryData(owner.user, owner.transaction, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(null, error));
    }
}
