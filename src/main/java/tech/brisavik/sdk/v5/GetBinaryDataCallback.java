/*
 * Continues a request for a transaction's binary data: onSuccess passes the request's user and
 * transaction to the interactor with the caller's callback, and error posts through
 * PCSDK.runCallback with null in the first error slot.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetBinaryDataCallback implements InteractionManager.LicenseCallback {
    final BinaryDataRequest owner;
    final PCNetworkInteractor interactor;

    GetBinaryDataCallback(BinaryDataRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getTransactionBinaryData(owner.user, owner.transaction, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(null, error));
    }
}
