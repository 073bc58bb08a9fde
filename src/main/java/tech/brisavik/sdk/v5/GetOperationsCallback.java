/*
 * Continues a request for the user's operations list: onSuccess forwards the user and the caller's
 * callback to the interactor, and error passes the failure to that callback through
 * PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetOperationsCallback implements InteractionManager.LicenseCallback {
    final OperationsListRequest owner;
    final PCNetworkInteractor interactor;

    GetOperationsCallback(OperationsListRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getOperationsList(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
