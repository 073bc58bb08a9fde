/*
 * Continues a request for one operation: onSuccess asks the interactor for the data of the
 * request's operation id for its user with the caller's callback, and error reaches that callback
 * through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetOperationDataCallback implements InteractionManager.LicenseCallback {
    final OperationRequest owner;
    final PCNetworkInteractor interactor;

    GetOperationDataCallback(OperationRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getOperationData(owner.user, owner.operationId, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
