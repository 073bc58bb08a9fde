package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Runs the auto-confirm once the license step passes. A license error is posted to the callback
 * thread with the PCError argument null.
 */
class AutoConfirmCallback implements InteractionManager.ProceedCallback {
    final AutoConfirmInteractorCallback owner;
    final PCNetworkInteractor interactor;

    AutoConfirmCallback(AutoConfirmInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.autoconfirm(owner.user, owner.transactionId, owner.gibSid, owner.signature, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(null, error));
    }
}
