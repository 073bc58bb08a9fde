/*
 * Continues the processing of an operation: onSuccess sends the request's user, operation,
 * confirmation and declination lists and extAuth to the interactor with the caller's callback, and
 * error reaches that callback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class ProcessOperationCallback implements InteractionManager.LicenseCallback {
    final ProcessOperationRequest owner;
    final PCNetworkInteractor interactor;

    ProcessOperationCallback(ProcessOperationRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.processOperation(owner.user, owner.operation,
                owner.confirmations, owner.declinations, owner.extAuth, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
