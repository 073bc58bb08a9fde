package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Processes the operation once the license step passes, with confirmations and declinations as the
 * owner holds them. License errors are posted.
 */
class ProcessOperationCallback implements InteractionManager.ProceedCallback {
    final ProcessOperationInteractorCallback owner;
    final PCNetworkInteractor interactor;

    ProcessOperationCallback(ProcessOperationInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.processOperation(owner.user, owner.operation,
                owner.confirmations, owner.declinations, owner.extAuth, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}
